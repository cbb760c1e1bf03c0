#!/bin/bash
# Stand-in for /proc/fschange, the file-system change log of a Linux kernel patch (fschange) that
# the machines here lack. It turns this machine's own inotify notifications under the given
# folders (inotifywait, Debian's inotify-tools) into the tab-separated lines that
# net.almevan.util.io.ProcFSChangeReader parses, and writes them to FIFO (made if missing), the
# file the engine reads when started with -Ds2s.realtime.fschange_file=FIFO:
#   CREATE path, WRITE path (a file closed after writing), UNLINK path, MKDIR path, RMDIR path,
#   RENAME old new, CHMOD path (inotify tells chmod and chown apart no more than that).
# A MOVED_FROM followed within 0.2 s by a MOVED_TO is taken for one rename (inotifywait does not
# print the cookie that pairs them). A file or folder moved in from outside the folders gives WRITE
# or MKDIR, one moved out UNLINK or RMDIR, as the reader itself turns a RENAME with one unknown side
# into an addition or a removal. inotifywait reports "Watches established." on stderr when ready.
#
# usage: fschange.sh FIFO FOLDER...
set -u
[ $# -ge 2 ] || { echo "usage: $0 FIFO FOLDER..." >&2; exit 2; }
fifo=$1; shift
dirs=()
for d in "$@"; do dirs+=("$(readlink -f "$d")"); done
[ -p "$fifo" ] || mkfifo "$fifo" || exit 1
# Held open for reading and writing, so that neither this script nor the engine waits for the
# other to open it, and the engine's reader never sees its end while this script runs.
exec 3<>"$fifo"

exec 4< <(inotifywait -mr -e create,close_write,attrib,delete,moved_from,moved_to --format $'%e\t%w%f' "${dirs[@]}")
inotifywait=$!
trap 'kill $inotifywait 2>/dev/null' EXIT
trap 'exit 0' TERM INT

from= fromev=
moved_out() {
	case $fromev in *ISDIR*) printf 'RMDIR\t%s\n' "$from";; *) printf 'UNLINK\t%s\n' "$from";; esac
	from=
}

while :; do
	if [ -n "$from" ]; then
		# the MOVED_TO of a rename inside the folders follows its MOVED_FROM at once
		IFS=$'\t' read -r -u 4 -t 0.2 ev path; rc=$?
		[ $rc -gt 128 ] && { moved_out; continue; }
	else
		IFS=$'\t' read -r -u 4 ev path; rc=$?
	fi
	[ $rc -eq 0 ] || break
	case $ev in
	MOVED_TO*)
		if [ -n "$from" ]; then
			printf 'RENAME\t%s\t%s\n' "$from" "$path"; from=
		else
			case $ev in *ISDIR*) printf 'MKDIR\t%s\n' "$path";; *) printf 'WRITE\t%s\n' "$path";; esac
		fi
		continue;;
	esac
	[ -n "$from" ] && moved_out
	case $ev in
	MOVED_FROM*) from=$path fromev=$ev;;
	CREATE,ISDIR) printf 'MKDIR\t%s\n' "$path";;
	CREATE) printf 'CREATE\t%s\n' "$path";;
	CLOSE_WRITE*) printf 'WRITE\t%s\n' "$path";;
	ATTRIB*) printf 'CHMOD\t%s\n' "$path";;
	DELETE,ISDIR) printf 'RMDIR\t%s\n' "$path";;
	DELETE) printf 'UNLINK\t%s\n' "$path";;
	esac
done >&3
