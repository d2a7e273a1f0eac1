#!/usr/bin/env python3
# Generator of blank placeholder data for the game.
#
# Writes the jar-root resources the code opens (n, p0, p1, data, l, f, 0.mid..10.mid, 11.amr)
# into src/main/resources/. Nothing here is real game content: every image is one flat opaque
# colour, every text is glyph codes into a blank font, and the levels are plain floors. The
# layouts follow the readers in the code (see the design notes, resources.md).
# Usage: python3 tools/make_resources.py   (from the project root; stdlib only)
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgb):
    """Flat single-colour opaque PNG (colour type 2, 8 bit)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def sections(*parts):
    """Offset table (int 0, u16 N-1, N offsets from the end of the header, first 0) + sections."""
    offs = [0]
    for p in parts:
        offs.append(offs[-1] + len(p))
    return struct.pack('>iH', 0, len(offs) - 1) + b''.join(struct.pack('>i', o) for o in offs) + b''.join(parts)


def b8(v):
    return struct.pack('>' + 'b' * len(v), *v)


def s16(v):
    return struct.pack('>' + 'h' * len(v), *v)


# ---- pieces and frames: (first, last, image, width, height) ----
# Pieces 0..498 are the ones the code draws by piece number; anything not listed is 8x8 in image 8.
PIECES = [(1, 25, 2, 12, 12),                            # items 16..40 (piece 6 also a type-31 object)
          (267, 267, 1, 8, 8), (382, 383, 1, 6, 6),      # entity pieces, chain links
          (293, 293, 3, 12, 12),                         # catch-game miss icon
          (427, 427, 6, 10, 14), (434, 443, 6, 7, 11),   # pause icon, large digits
          (444, 444, 6, 8, 8), (445, 445, 6, 4, 4),      # HUD icon, meter pip
          (446, 455, 6, 5, 7), (456, 456, 6, 8, 14),     # small digits, timer icon
          (458, 458, 6, 3, 18),                          # meter bracket (narrow so the bar shows)
          (496, 497, 7, 10, 8), (498, 498, 7, 8, 16)]    # help scroll-bar ends, thumb
# Frame f (0..473) is one part drawing piece 499+f at (dx, dy): (first, last, image, w, h, anchor).
# Anchor: 'feet' = centred above the point, 'top' = top-left corner at the point, 'mid' = centred,
# 'left'/'right' = bottom-left/bottom-right corner at the point.
FRAMES = [(0, 42, 2, 12, 12, 'feet'),                     # item / icon frames
          (43, 179, 0, 16, 24, 'feet'),                   # world player (and carrying)
          (180, 393, 1, 16, 16, 'feet'),                  # entities and effects
          (275, 276, 3, 12, 12, 'feet'),                  # catch game: falling item
          (332, 336, 6, 14, 14, 'feet'),                  # HUD: selected inventory slot
          (381, 383, 3, 16, 16, 'feet'),                  # catch game: miss, fly-away
          (384, 384, 6, 40, 14, 'top'),                   # HUD panel at (2,3)
          (385, 390, 0, 16, 24, 'feet'),                  # world player
          (394, 405, 4, 80, 12, 'feet'),                  # menu rows, titles, game-menu rows
          (406, 407, 4, 80, 12, 'left'),                  # option labels (x 7)
          (408, 409, 4, 24, 12, 'right'),                 # on / off (x 168)
          (410, 410, 5, 40, 10, 'left'), (412, 412, 5, 40, 10, 'left'),    # soft-key labels,
          (419, 419, 5, 40, 10, 'left'), (423, 423, 5, 40, 10, 'left'),    # left at x 1 ...
          (411, 411, 5, 40, 10, 'right'), (420, 420, 5, 40, 10, 'right'),  # ... right at x 174
          (422, 422, 5, 40, 10, 'right'), (425, 425, 5, 40, 10, 'right'),
          (413, 417, 4, 80, 12, 'feet'), (424, 424, 4, 80, 12, 'feet'),   # card titles
          (418, 418, 1, 6, 6, 'feet'),                    # particle
          (421, 421, 4, 100, 24, 'mid'),                  # exit question at (88,135)
          (426, 471, 0, 16, 24, 'feet'),                  # world player
          (472, 473, 3, 24, 32, 'feet')]                  # catch-game player
NFRAMES = 474
P = 499 + NFRAMES
piece = [(8, 8, 8)] * P                                   # (image, w, h); all at (0,0) in the image
for a, z, img, w, h in PIECES:
    for i in range(a, z + 1):
        piece[i] = (img, w, h)
part = [(0, 0)] * NFRAMES
for a, z, img, w, h, anchor in FRAMES:                    # later rows override earlier ones
    d = {'feet': (-(w // 2), -h), 'top': (0, 0), 'left': (0, -h), 'right': (-w, -h), 'mid': (-(w // 2), -(h // 2))}[anchor]
    for f in range(a, z + 1):
        piece[499 + f] = (img, w, h)
        part[f] = d
assert all(w * h <= 2500 for _, w, h in piece)

COLOURS = [(200, 40, 40), (40, 170, 60), (230, 210, 40), (200, 60, 200), (120, 170, 240), (60, 220, 220),
           (240, 200, 120), (160, 160, 160), (140, 100, 200), (100, 140, 100), (200, 120, 120), (120, 120, 200)]
BG, LOGO, FONT, TILES = (32, 48, 96), (224, 128, 32), (255, 255, 255), (120, 80, 40)
images = []
for n in range(12):
    used = [(w, h) for img, w, h in piece if img == n] or [(8, 8)]
    images.append(png(max(w for w, _ in used), max(h for _, h in used), COLOURS[n]))

# ---- data: font image, font metrics, texts, frame tables, objectTemplates ----
G = 11                                                    # glyphs 0-9 digits, 10 '.'
metrics = bytes([G]) + bytes(6 * i for i in range(G)) + bytes(G) + bytes([5] * G) + b8([8, 1, 0])
texts = [[]] * 57
texts[0] = sum(([0, 1, 2, 3, -2] for _ in range(20)), [])[:-1]   # help: 20 forced lines (14 fit)
texts[8] = [1, 2, 3, 4, 5, 6, 7, 10]                      # name-entry grid, last cell deletes
texts = [t or [0] for t in texts]                         # everything else: one glyph 0
index = [0]
for t in texts:
    index.append(index[-1] + len(t))
textdata = b8(sum(texts, []))
textsec = struct.pack('>H', len(index)) + s16(index) + struct.pack('>H', len(textdata)) + textdata
frames = (s16([P]) + b8([p[0] for p in piece]) + s16([0] * P) + s16([0] * P)
          + b8([p[1] for p in piece]) + b8([p[2] for p in piece])
          + s16([NFRAMES + 1]) + s16(range(NFRAMES + 1))
          + s16([NFRAMES]) + s16([499 + f for f in range(NFRAMES)])
          + b8([d[0] for d in part]) + b8([d[1] for d in part]))
tmpl = bytearray(345)
for i in range(7):                                        # HUD meter pips
    tmpl[2 * i], tmpl[2 * i + 1] = 97 + 5 * i, 20          # x < 128: the bytes are read signed
for k in range(13):                                       # entity kinds 0..12
    tmpl[252 + 6 * k:258 + 6 * k] = bytes([8, 16, 8, 1, 1, 1])
tmpl[330:345] = bytes([10] * 15)                          # meter base per stage (never 0)
tmpl[90:92] = bytes([2, 2])                               # stage 0 starts with 2 of items 0 and 1
tmpl[157:159] = bytes([16, 16])                           # item type 28 (acted on, 4 points): 16x16
assert tmpl[53] != 3                                      # particle type 9 byte 4 is a divisor - 3
data = sections(png(66, 8, FONT), metrics, textsec, frames, bytes(tmpl))

# ---- l: 15 world stages + bonus entry, then one tile table ----
W, H, SPAWN = 11, 16, (88, 232)                           # floor: rows 14-15 tile 1 (type 2)


def stage(groups=b'', objects=(), items=()):
    tilemap = bytes([0] * (W * 14) + [1] * (W * 2))
    e = b8([0, 0]) + s16([W, H]) + tilemap + b8([2]) + s16(SPAWN)
    e += b8([len(items)] + [7 + i for i in range(len(items))] + [0])  # item paths (P = 2 columns)
    e += b8([len(groups), len(groups)]) + groups          # groupOffsets[1..2], groupData
    e += b8([len(items)])                                 # items: type, x, y
    for kind, x, y in items:
        e += b8([kind]) + s16([x, y])
    e += b8([len(objects)])                               # map objects follow
    for kind, x, y, p5, p6 in objects:
        e += b8([kind]) + s16([x, y]) + b8([p5, p6])
    return e


entries = [stage() for _ in range(15)]
entries[0] = stage(items=[(28, 64, 231)])                 # type 28 in act reach (player faces left)
entries[2] = stage(b'\0', [(2, 136, 232, 0, 0)])          # kind 2 standing 56 px ahead of spawn
entries[14] = stage(objects=[(13, 40, 232, 0, 0)])        # record 0 kind 13, x <= 88
entries.append(b8([0]) + s16([40, 136, 60, 0, 16, 20, 60, 30, 80, 40, 100, 50, 120, 60, 140, 70,
                               160, 10, 120, 130, 140, 150, 10, 150, 40, 0, 0, 0, 0]))
table = b8([2]) + s16([0, 0, 0, 0, 0, 2])                 # T=2: x, y, type {0, 2}
level = b8([len(entries)]) + b''.join(s16([len(e)]) + e for e in entries) + b8([1]) + s16([len(table)]) + table

# Silent MIDI: one track that only ends, ten minutes in (96 ticks a beat at 120 bpm), so a
# track is still open when the game stops it.
MIDI = bytes.fromhex('4d546864000000060000000100604d54726b00000006878400ff2f00')
files = {'n': sections(png(176, 220, BG), png(176, 220, BG), png(160, 48, LOGO), png(176, 220, BG)),
         'p0': sections(bytes([4, 0, 1, 2, 3]), *images[:4]),
         'p1': sections(bytes(5), *images[4:]),
         'data': data, 'l': level, 'f': sections(png(176, 220, TILES)),
         '11.amr': b'#!AMR\n\x7c'}
files.update(('%d.mid' % i, MIDI) for i in range(11))
os.makedirs(OUT, exist_ok=True)
for name, content in files.items():
    with open(os.path.join(OUT, name), 'wb') as fh:
        fh.write(content)
