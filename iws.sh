#!/bin/sh
# Starts the iws web server: ./iws.sh [basedir]   (basedir defaults to this folder)
# The admin panel's Restart ends the server with status 1, and it is started again here;
# Stop ends it with status 0. Add your own servlets and JDBC drivers to $CLASSPATH.
home=$(cd "$(dirname "$0")" && pwd)
basedir=${1:-$home}
if [ ! -d "$home/target/classes" ] || [ ! -d "$home/target/lib" ]; then
  echo "iws is not built: run 'mvn -B package' (or 'mvn -B verify') in $home first" >&2
  exit 2
fi
cp="$home/target/classes:$home/target/lib/*"
if [ -n "$CLASSPATH" ]; then
  cp="$cp:$CLASSPATH"
fi
while :; do
  java $JAVA_OPTS -cp "$cp" stec.iws.iws "$basedir"
  status=$?
  [ $status -eq 1 ] || exit $status
  echo "iws: restarting"
done
