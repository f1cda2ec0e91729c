#!/usr/bin/env bash
# Stand-in for the radio's sound card: PulseAudio with a null sink whose monitor is the default source, so
# what the program plays comes back as what it records. ALSA's default device goes to it (libasound2-plugins).
set -e
pulseaudio --check 2>/dev/null && exit 0
pulseaudio --daemonize=yes --exit-idle-time=-1 --disallow-exit -n \
  --load=module-native-protocol-unix --load="module-null-sink sink_name=radio" 2>/dev/null
for i in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.2; done
pactl set-default-sink radio
pactl set-default-source radio.monitor
