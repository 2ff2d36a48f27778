#!/system/bin/sh
# MACFilter.sh on|off: lets only the MACs in the app's MACFilter table through the tether
# network, or every client again. tether.sh beside it does the work and prints "Success" last.
exec sh ${0%/*}/tether.sh macfilter "$1"
