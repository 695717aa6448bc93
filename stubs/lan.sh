#!/usr/bin/env bash
# As root: starts the stand-in router in the namespace quanotix-router, joined by a veth pair to
# quanotix-lan, runs "$@" here, then stops the router and removes both. ROUTER_PORT: its HTTP port.
set -u
stubs=$(cd "$(dirname "$0")" && pwd)
port=${ROUTER_PORT:-5000}
clean() { ip link del vrouter 2>/dev/null; ip netns del quanotix-router 2>/dev/null; ip netns del quanotix-lan 2>/dev/null; true; }
clean
ip netns add quanotix-router && ip netns add quanotix-lan &&
ip link add vrouter type veth peer name vlan &&
ip link set vrouter netns quanotix-router && ip link set vlan netns quanotix-lan &&
ip -n quanotix-router addr add 10.77.0.1/24 dev vrouter && ip -n quanotix-lan addr add 10.77.0.2/24 dev vlan &&
ip -n quanotix-router link set lo up && ip -n quanotix-router link set vrouter up &&
ip -n quanotix-lan link set lo up && ip -n quanotix-lan link set vlan up &&
ip -n quanotix-lan route add default via 10.77.0.1 || { clean; exit 1; }

ip netns exec quanotix-router java -Drouter.port="$port" -cp "$stubs/target/classes" standin.StandInRouter &
router=$!
trap 'kill $router 2>/dev/null; wait $router 2>/dev/null; clean' EXIT
for _ in $(seq 150); do
  ip netns exec quanotix-lan bash -c "echo > /dev/tcp/10.77.0.1/$port" 2>/dev/null && break
  sleep 0.2
done
"$@"
