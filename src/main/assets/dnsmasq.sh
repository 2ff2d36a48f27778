#!/system/bin/sh
# dnsmasq.sh add|old|del MAC IP [HOST]: dnsmasq's dhcp-script. It hands each change of a
# client's lease to the app's dhcpUpdate activity through the activity manager.
am start -n com.braranix.tetherWifi/.dhcpUpdate \
	-e com.braranix.tetherWifi.OP "$1" \
	-e com.braranix.tetherWifi.MAC "$2" \
	-e com.braranix.tetherWifi.IP "$3" \
	-e com.braranix.tetherWifi.HOST "$4"
