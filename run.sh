#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse 4.26 IDE from Debian's bundles with it, and:
#   bash run.sh start [workspace]  starts the Eclipse workbench with the plug-in
#   bash run.sh test               runs the tests inside the workbench under Xvfb
#   bash run.sh main               runs SubmitPackageAction.main
set -e
cd "$(dirname "$0")"
ROOT=$PWD
PKGS="libeclipse-ui-ide-application-java libeclipse-jdt-ui-java libeclipse-ui-navigator-resources-java
	libequinox-launcher-java libfelix-scr-java libequinox-event-java libeclipse-emf-ecore-change-java
	libbatik-java libcommons-jxpath-java xvfb unzip"
if ! dpkg -s $PKGS >/dev/null 2>&1; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $PKGS
fi
mvn -B -q package -Dswt.arch="$(uname -m)"

if [ "$1" = main ]; then
	rm -rf target/sunmisc && mkdir -p target/sunmisc && cp -r target/classes/sun target/sunmisc/
	exec java --patch-module jdk.unsupported=target/sunmisc -cp "target/classes:/usr/lib/eclipse/plugins/*" \
		com.project.actions.SubmitPackageAction
fi

# 一个manifest头的值（续行合并，去掉属性）
header() {
	unzip -p "$1" META-INF/MANIFEST.MF | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g' \
		| sed -n "s/^$2: *\([^;]*\).*/\1/p"
}
E=$ROOT/target/eclipse
rm -rf "$E" && mkdir -p "$E/plugins" "$E/configuration"
for jar in /usr/share/java/*.jar target/bundles/*.jar target/com.project.actions-*.jar; do
	name=$(header "$jar" Bundle-SymbolicName)
	case "$jar:$name" in
	*: | *:slf4j* | *:*slf4j | *:com.google.* | *:org.codehaus.* | *:org.fusesource.* | *:org.objectweb.* \
		| *:org.apache.commons.cli | *:org.apache.commons.codec | *:org.apache.commons.io | *:org.apache.commons.lang3 \
		| *:org.apache.batik.bridge | *:org.apache.batik.svggen | *:org.apache.batik.transcoder \
		| *:org.apache.batik.dom.svg | /usr/*:org.eclipse.swt) continue ;;
	esac
	ln -sf "$(realpath "$jar")" "$E/plugins/${name}_$(header "$jar" Bundle-Version).jar"
done
bundles=$(ls "$E/plugins" | sed 's/_[^_]*\.jar$//' | sort -u | grep -v -x -e org.eclipse.osgi \
	-e org.apache.felix.scr -e org.eclipse.equinox.common -e org.eclipse.equinox.event -e org.eclipse.core.runtime)
{
	echo -n "osgi.bundles=org.apache.felix.scr@2:start,org.eclipse.equinox.common@2:start,"
	echo -n "org.eclipse.equinox.event@2:start,org.eclipse.core.runtime@start"
	for b in $bundles; do echo -n ",$b"; done
	[ "$1" = test ] && echo -n ",reference:file:$ROOT/target/test-classes"
	echo
	echo "osgi.bundles.defaultStartLevel=4"
} > "$E/configuration/config.ini"
WS=${2:-$ROOT/target/workspace}
[ "$1" = test ] && WS=$ROOT/target/test-workspace && rm -rf "$WS" target/stub-data
ECLIPSE=(-jar "$E"/plugins/org.eclipse.equinox.launcher_*.jar -install "$E" -configuration "$E/configuration"
	-data "$WS" -consoleLog -application org.eclipse.ui.ide.workbench)

if [ "$1" = start ]; then
	java "${ECLIPSE[@]}"
elif [ "$1" = test ]; then
	port=18090
	while (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do port=$((port + 1)); done
	java stubs/MetadataServer.java $port target/stub-data tester secret &
	stub=$!
	trap 'kill $stub' EXIT
	until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do kill -0 $stub; sleep 0.2; done
	timeout 900 xvfb-run -a -s "-screen 0 1280x1024x24" java -Dstub.url=http://127.0.0.1:$port "${ECLIPSE[@]}"
else
	echo "usage: bash run.sh start [workspace] | test | main" >&2
	exit 2
fi
