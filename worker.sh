#!/bin/sh
# worker.sh <user> <java home> <server folder> [-f <file>] [-s]: runs the worker as the user, in the user's home
user=$1
java=$2
dir=$3
shift 3
exec su - "$user" -c "'$java/bin/java' -cp '$dir/target/classes:$dir/target/lib/*' com.tordalio.raserver.Worker $*" 2>/dev/null
