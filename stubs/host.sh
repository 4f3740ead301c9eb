# Makes the project's test host: network namespace "zebra", joined to this machine by a veth pair
# (10.203.0.1 here, 10.203.0.2 there, as zebra.ip in pom.xml), running the printer stand-in
# printer.py, which appends what it receives to /tmp/zebra.bin. "host.sh down" takes it away.
ip netns pids zebra 2>/dev/null | xargs -r kill
ip link del zebra0 2>/dev/null
ip netns del zebra 2>/dev/null
[ "$1" = down ] && exit 0
set -e
ip netns add zebra
ip link add zebra0 type veth peer name zebra1 netns zebra
ip addr add 10.203.0.1/24 dev zebra0
ip link set zebra0 up
ip -n zebra addr add 10.203.0.2/24 dev zebra1
ip -n zebra link set zebra1 up
ip -n zebra link set lo up
rm -f /tmp/zebra.bin
ip netns exec zebra python3 "$(dirname "$0")/printer.py" /tmp/zebra.bin </dev/null >/dev/null 2>&1 &
for i in $(seq 50); do ip netns exec zebra ss -ltn | grep -q :9100 && exit 0; sleep 0.1; done
exit 1
