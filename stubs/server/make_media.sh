#!/usr/bin/env bash
# Regenerates stubs/server/media/: placeholder cover/thumbnail/banner PNGs (solid colours),
# short MP3 melodies (full 6 s, preview 3 s; 44100 Hz mono, 32 kbit/s) and .lmp lyrics.
# Needs python3, sox and lame (apt-get install -y sox lame). Output is deterministic for a
# given sox/lame version (no dither, repeatable mode).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="$here/media"
mkdir -p "$out"
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT

# ---- PNGs: name width height r g b
python3 - "$out" <<'PY'
import struct, sys, zlib
out = sys.argv[1]
def png(path, w, h, rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    with open(path, "wb") as f:
        f.write(data)
colours = {1: (220, 60, 60), 2: (60, 160, 80), 3: (60, 90, 200), 4: (230, 180, 40), 5: (150, 70, 190)}
for n, c in colours.items():
    png(f"{out}/song{n}.png", 64, 64, c)
    png(f"{out}/song{n}_thumb.png", 32, 32, tuple(min(255, v + 30) for v in c))
png(f"{out}/banner.png", 320, 100, (30, 30, 30))
png(f"{out}/tier_banner.png", 320, 100, (200, 150, 20))
PY

# ---- MP3s: one note sequence per song (12 notes x 0.5 s = 6 s)
melody() {  # song_no title singer freq...
  local n="$1" title="$2" singer="$3"; shift 3
  local parts=() i=0
  for f in "$@"; do
    sox -R -D -n -r 44100 -c 1 -b 16 "$tmp/n${n}_$i.wav" synth 0.5 sine "$f" fade q 0.02 0.5 0.06 vol 0.6
    parts+=("$tmp/n${n}_$i.wav"); i=$((i+1))
  done
  sox -R -D "${parts[@]}" "$tmp/full$n.wav"
  sox -R -D "$tmp/full$n.wav" "$tmp/low$n.wav" trim 0 3
  lame --silent --noreplaygain -b 32 -m m --resample 44.1 --tt "$title" --ta "$singer" "$tmp/full$n.wav" "$out/song${n}_high.mp3"
  lame --silent --noreplaygain -b 32 -m m --resample 44.1 --tt "$title" --ta "$singer" "$tmp/low$n.wav" "$out/song${n}_low.mp3"
}
melody 1 "Morning Light" "Sara Nik"   262 294 330 349 392 440 494 523 494 440 392 330
melody 2 "River Song"    "Ali Rahimi" 392 392 440 392 523 494 392 392 440 392 587 523
melody 3 "Old Tehran"    "Reza Sadeghi" 220 247 262 294 262 247 220 196 220 262 247 220
melody 4 "Talk to Me"    "Mina Azad"  330 330 330 392 330 294 262 294 330 330 294 262
melody 5 "Golden Hour"   "Sara Nik"   523 494 440 392 440 494 523 587 659 587 523 494

# ---- lyrics: [MM:SS:mmm]text, UTF-8, all within the 6 s track
lyr() { local f="$out/$1"; shift; printf '%s\n' "$@" > "$f"; }
lyr song1.lmp "[00:00:500]Morning light on the window" "[00:02:000]Wake up and sing with me" "[00:03:500]The day is new again" "[00:05:000]Sing it loud and free"
lyr song2.lmp "[00:00:400]Down by the river" "[00:02:000]The water sings along" "[00:03:600]Carry me home tonight" "[00:05:000]Carry my song"
lyr song3.lmp "[00:00:500]کوچه‌های قدیمی تهران" "[00:02:200]صدای باران بر بام" "[00:03:800]یاد روزهای خوب" "[00:05:200]در دل ما ماند"
lyr song4.lmp "[00:00:300]Talk to me softly" "[00:01:800]Tell me what you know" "[00:03:300]Words are like music" "[00:04:800]Let them flow"
lyr song5.lmp "[00:00:500]Golden hour is calling" "[00:02:000]Sun is falling low" "[00:03:500]Hold the note a little longer" "[00:05:000]Then let it go"
echo "media written to $out"
