#!/bin/sh
# Starts ItMobile: builds if needed, starts the stand-in server on 127.0.0.1:5222 in the
# background (log: target/stand-in-server.log) and then the MIDlet in MicroEmulator's window
# (under xvfb-run when there is no DISPLAY), with the phone's file system (JSR-75) in
# ~/.microemulator/filesystem and the stand-in camera (stubs/camera; camera.picture may name a
# picture file: add -Dcamera.picture=...). Uploaded pictures go to target/stand-in-uploads. Closing the
# window stops the server too.
set -e
cd "$(dirname "$0")/.."

if [ ! -f target/itmobile-1.0.jar ] || [ ! -f target/ItMobile.jad ] \
		|| [ ! -f target/test-classes/stub/StandInServer.class ]; then
	mvn -B -q -DskipTests package
fi
if [ ! -s target/emulator.classpath ]; then
	mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath
fi

java -cp target/test-classes stub.StandInServer 5222 stubs/server/seed.txt target/stand-in-uploads \
	> target/stand-in-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
# Waits until the server listens
for i in 1 2 3 4 5 6 7 8 9 10; do
	grep -q listening target/stand-in-server.log 2>/dev/null && break
	kill -0 $SERVER 2>/dev/null || { cat target/stand-in-server.log; exit 1; }
	sleep 1
done

RUN=""
[ -z "$DISPLAY" ] && RUN="xvfb-run -a"
# The stand-in camera (stubs/camera, compiled into target/test-classes) comes first on the
# class path, in front of MicroEmulator's Manager; the MIDlet is loaded from the same class path.
$RUN java -Dsupports.video.capture=true -Dvideo.snapshot.encodings="encoding=png encoding=jpeg" \
	-cp "target/test-classes:$(cat target/emulator.classpath):target/itmobile-1.0.jar" org.microemu.app.Main \
	--appclassloader system --impl org.microemu.cldc.file.FileSystem \
	--propertiesjad target/ItMobile.jad app.gui.ItMobile
