#!/system/bin/sh
# tether.sh start|stop: shares the phone's mobile data over Wifi in ad-hoc mode.
# MACFilter.sh runs it as "tether.sh macfilter on|off" to let only the MACs in the app's
# MACFilter table through the tether network, or every client again.
# Each step and its output go to tether-log beside this script. "Success" is printed last
# only when every step succeeded; else the failing step and its output are printed.
DATA=${0%/*}
LOG=$DATA/tether-log
IF=tiwlan0
NET=192.168.2

run() {
	echo "# $*" >> $LOG
	out=$("$@" 2>&1)
	status=$?
	[ -z "$out" ] || echo "$out" >> $LOG
	if [ $status -ne 0 ]; then
		echo "$* failed: $out"
		exit 1
	fi
}

# lets every client of the tether network through
forward_all() {
	run $DATA/iptables -F FORWARD
	run $DATA/iptables -A FORWARD -i $IF -j ACCEPT
	run $DATA/iptables -A FORWARD -o $IF -j ACCEPT
}

case "$1 $2" in
"start ")
	run insmod /system/lib/modules/wlan.ko
	run wlan_loader -f /system/etc/wifi/Fw1251r1c.bin -i $DATA/tiwlan.ini
	run ifconfig $IF $NET.1 netmask 255.255.255.0 up
	run sysctl -w net.ipv4.ip_forward=1
	forward_all
	run $DATA/iptables -t nat -A POSTROUTING -s $NET.0/24 -j MASQUERADE
	run $DATA/dnsmasq --conf-file=$DATA/dnsmasq.conf --dhcp-script=$DATA/dnsmasq.sh \
		--dhcp-leasefile=$DATA/dnsmasq.leases
	;;
"stop ")
	run killall dnsmasq
	run $DATA/iptables -t nat -D POSTROUTING -s $NET.0/24 -j MASQUERADE
	run $DATA/iptables -F FORWARD
	run sysctl -w net.ipv4.ip_forward=0
	run ifconfig $IF down
	run rmmod wlan
	;;
"macfilter on")
	echo "# sqlite3 MACFilter" >> $LOG
	macs=$(sqlite3 $DATA/databases/tetherWifi.db "SELECT MAC FROM MACFilter;" 2>&1) || {
		echo "$macs"
		exit 1
	}
	run $DATA/iptables -F FORWARD
	for mac in $macs; do
		run $DATA/iptables -A FORWARD -i $IF -m mac --mac-source $mac -j ACCEPT
	done
	run $DATA/iptables -A FORWARD -i $IF -j DROP
	run $DATA/iptables -A FORWARD -o $IF -j ACCEPT
	;;
"macfilter off")
	forward_all
	;;
*)
	echo "usage: tether.sh start|stop"
	exit 1
	;;
esac
echo Success
