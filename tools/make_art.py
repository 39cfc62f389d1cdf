#!/usr/bin/env python3
"""Writes every art and sound resource the game loads into src/main/resources/: image
packs, logos, heads, tile sheets, fight backgrounds, sprites (.sprite + sheet .bin), MIDI.
All of it is PLACEHOLDER art: boxes, outlines and digits naming the sprite/tile/row."""
import os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__)) + '/../src/main/resources'
FONT = [31599, 11415, 29671, 29647, 23497, 31183, 31215, 29257, 31727, 31695]  # 3x5 digits
HUES = [(220, 80, 60), (80, 180, 80), (70, 110, 230), (220, 180, 60), (170, 90, 200), (60, 190, 200), (200, 120, 80)]
DARK, WHITE, GOLD, RED, BLUE = (30, 30, 40), (255,) * 3, (230, 200, 80), (220, 50, 40), (50, 90, 230)
UI = [DARK, (40, 60, 120), GOLD, WHITE]

def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))

def png(w, h, pal, px, clear=b''):
    """px(x, y) -> palette index; clear: tRNS body (b'\\0' = index 0 transparent)."""
    bits = next(b for b in (1, 2, 4, 8) if len(pal) <= 1 << b)
    raw = b''
    for y in range(h):
        row = ''.join(format(px(x, y), '0%db' % bits) for x in range(w)) + '0' * 7
        raw += bytes([0] + [int(row[k:k + 8], 2) for k in range(0, w * bits, 8)])
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, bits, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(sum(pal, ()))) + (chunk(b'tRNS', clear) if clear else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def grid(w, h, cw, ch, pal=UI, fill=1, edge=2, text=3, label=None, ox=2, sc=1, clear=b''):
    """Cells cw x ch, row-major: fill, outline (index or f(cell)), label(cell) digits."""
    at = lambda c, i: c(i) if callable(c) else c
    def px(x, y):
        i, lx, ly = y // ch * max(1, w // cw) + x // cw, x % cw, y % ch
        gx, gy = (lx - ox) // sc, (ly - ox) // sc
        s = label(i) if label else ''
        if 0 <= gx < 4 * len(s) and gx % 4 < 3 and 0 <= gy < 5 and FONT[int(s[gx // 4])] >> 14 - 3 * gy - gx % 4 & 1:
            return text
        if edge is not None and (lx in (0, cw - 1) or ly in (0, ch - 1)):
            return at(edge, i)
        return at(fill, i)
    return png(w, h, pal, px, clear)

def shade(rgb, k):
    return tuple(min(255, c * k // 100) for c in rgb)

def write(path, data):
    path = OUT + path
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

def pack(path, items):
    """Each PNG at its offset: 4-byte length, bytes; zeros between."""
    buf = bytearray()
    for off, img in sorted(items):
        assert len(buf) <= off, (path, off)
        buf += bytes(off - len(buf)) + struct.pack('>I', len(img)) + img
    write(path, bytes(buf))

def one(path, img):
    pack(path, [(0, img)])


def sprite(path, sheet, parts, frames, anims):
    ints = lambda *v: struct.pack('>%di' % len(v), *v)  # SpriteAnim's layout, flags 0
    d = ints(0x53505258) + b'\0' + ints(len(parts), *sum(parts, ())) + ints(len(frames))
    d += b''.join(ints(len(f), 0, *sum([(p, x, y, 0) for p, x, y in f], ())) for f in frames)
    write(path + '.sprite', d + ints(len(anims)) + b''.join(ints(len(a), 0, *a) for a in anims))
    one(path + '.bin', sheet)

def digits(w, h, order, col, sc=1, ox=1):
    return grid(w, h, w // 10, h, [DARK, col], 0, None, 1, lambda i: order[i % 10], ox, sc, b'\0')

D19, D09 = '1234567890', '0123456789'
rows = lambda w, h, ch: grid(w, h, w, ch, label=str)  # strips of numbered rows
flat = lambda w, h, col: grid(w, h, w, h, [col], 0, None)
box = lambda w, h: grid(w, h, w, h)
slash = png(10, 8, UI, lambda x, y: 3 * (x == 8 - y), b'\0')
# /normalUI/n.bin: uiImages[i] sits at GameData.uiImageOffsets[i]
OFFS = [21573, 18845, 9129, 5192, 3672, 3375, 3083, 503, 250, 0, 18190, 17903, 15205, 12348,
        11692, 10704, 9812, 9682, 9549, 9429, 9009, 8670, 8331, 8212, 7776, 7503, 7367, 6366,
        5796, 5444, 4873, 4642, 4269, 4098]
ui = [flat(240, 49, (40, 60, 120)), flat(240, 49, (120, 50, 50)), grid(44, 10, 22, 10, [RED, BLUE], lambda i: i, None),
      box(21, 10), slash, digits(60, 8, D19, WHITE), digits(60, 8, D19, (120, 220, 255)),
      rows(57, 435, 15), grid(52, 13, 52, 13, fill=2, edge=None), grid(10, 10, 10, 10, fill=2),
      rows(40, 112, 14), digits(60, 8, D19, GOLD), rows(42, 476, 14), rows(119, 187, 11),
      grid(52, 13, 13, 13, label=str), rows(60, 128, 16), rows(56, 140, 14),
      png(20, 9, [DARK], lambda x, y: 0, b'\x90'), flat(39, 3, (80, 200, 80)), flat(64, 3, RED),
      flat(64, 3, BLUE), rows(23, 55, 11), rows(23, 55, 11), grid(6, 6, 3, 6, fill=2, edge=None),
      box(28, 14), grid(64, 12, 16, 12, fill=2, clear=b'\0'), box(22, 8), rows(40, 168, 14),
      rows(119, 66, 11), rows(100, 40, 20), rows(100, 40, 20), box(80, 16), box(63, 22), slash]
pack('/normalUI/n.bin', zip(OFFS, ui))
pack('/l.bin', [(0, box(60, 16)), (888, grid(13, 13, 13, 13, fill=2))])
pack('/n.bin', [(0, digits(80, 12, D09, (80, 230, 80), 2)), (389, digits(80, 12, D09, RED, 2))])
mark = lambda col: grid(48, 16, 16, 16, [DARK, col, WHITE], clear=b'\0\x80')
pack('/fightImage/b.bin', [(0, mark((60, 200, 60))), (143, digits(120, 48, D19, (255, 80, 40), 2, 3)),
                           (1131, mark(BLUE)), (1290, mark(RED)), (1694, mark(GOLD)),
                           (1435, grid(66, 22, 22, 22, [DARK, GOLD], 0, 1, clear=b'\0'))])
glow = png(185, 192, [DARK] + [shade(GOLD, 40 + 20 * k) for k in range(4)],
           lambda x, y: (1 + y // 48) * (20 <= y % 48 < 28), b'\0')
pack('/startUI/s.bin', [(0, glow), (2162, grid(28, 18, 14, 18)),
                        (2417, grid(49, 117, 49, 13, [DARK, WHITE], 0, 1, 1, str, 3, 1, b'\0')),
                        (3441, png(240, 320, [(20, 30, 10 + 12 * k) for k in range(16)], lambda x, y: y // 20))])
write('/spLogo.png', grid(160, 80, 160, 80, label=lambda i: '1', ox=30, sc=4))
write('/logo.png', grid(160, 80, 160, 80, [DARK, (120, 50, 50), GOLD, WHITE], label=lambda i: '2', ox=30, sc=4))

for g in range(7):  # every value of GameData.mapTilesets and fightBackgroundIds
    pal = [shade(HUES[g], 30 + t * 37 % 70) for t in range(100)] + [DARK, WHITE]
    one('/mapImg/%d.bin' % g, grid(240, 240, 24, 24, pal, lambda i: i, 100, 101, str))
    one('/fightBg/%d.bin' % g, png(240, 222, [shade(HUES[g], 15 + 5 * k) for k in range(8)], lambda x, y: y // 28))
    one('/fightSurface/%d.bin' % g, grid(240, 40, 240, 40, [shade(HUES[g], 50), DARK], 0, 1))

for n in range(29):
    col, name = HUES[n % 7], lambda i, n=n: str(n)
    pal = [DARK, col, DARK, WHITE, (140, 140, 140), shade(col, 150)]
    one('/head/%d.bin' % n, grid(40, 40, 40, 40, pal, label=name, ox=14, sc=2))
    # map figure 20x24: animations 0-2 walk (2 frames), 3 "has acted" (grey)
    sprite('/npcSpx/%d' % n, grid(40, 24, 20, 24, pal, lambda i: 1 + 3 * i, label=name, ox=3),
           [(0, 0, 20, 24), (20, 0, 20, 24)], [[(0, 2, -6)], [(0, 2, -7)], [(1, 2, -6)]],
           [[0, 1], [0, 1], [0, 1], [2]])
    # fight figure 32x48, drawn at (70, 180): the party (23..28) stands left, enemies right.
    # Animations: 0 approach, 1 strike, 2 idle, then 3+2m / 4+2m for skills m = 0..4.
    bx, fw = (-16, 1) if n >= 23 else (64, -1)
    sprite('/fightSpx/%d' % n, grid(64, 48, 32, 48, pal, lambda i: 1 + 4 * i, label=name, ox=4, sc=2),
           [(0, 0, 32, 48), (32, 0, 32, 48)],
           [[(0, bx, -48)], [(0, bx, -49)], [(0, bx + 8 * fw, -48)], [(1, bx + 16 * fw, -48)], [(1, bx, -50)]],
           [[0, 0, 1, 1, 2, 2, 2, 2], [3] * 6, [0, 0, 1, 1]] + [[4] * 8, [4, 4, 0, 0, 0, 0]] * 5)

for n in range(30):  # skill effects: a flashing numbered square, 20 frames
    sprite('/effectSpx/%d' % n, grid(64, 32, 32, 32, [DARK, HUES[n % 7], WHITE, GOLD], 0,
                                     lambda i: 1 + 2 * i, 2, lambda i, n=n: str(n), 12, 1, b'\0'),
           [(0, 0, 32, 32), (32, 0, 32, 32)], [[(0, -16, -40)], [(1, -16, -40)]], [[0, 1] * 10])
sprite('/eventSpx/beCure', grid(32, 16, 16, 16, [DARK, (80, 230, 80), WHITE], 0, lambda i: 1 + i, clear=b'\0'),
       [(0, 0, 16, 16), (16, 0, 16, 16)], [[(j % 2, 0, -j)] for j in range(24)], [list(range(24))])
sprite('/eventSpx/death', flat(20, 24, (140, 140, 140)), [(0, 0, 20, 24)], [[(0, 2, -6)], []], [[0, 1] * 4])

for i in range(12):  # MIDI format 0, one track: program change, one note, end of track
    trk = bytes([0, 0xC0, 0, 0, 0x90, 60 + i, 80, 0x60, 0x80, 60 + i, 0, 0, 0xFF, 0x2F, 0])
    write('/sound/%d.mid' % i, b'MThd\0\0\0\6\0\0\0\1\0\x60MTrk\0\0\0\x0f' + trk)
