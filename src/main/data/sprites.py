"""Writes src/main/resources/sprites.txt, the sprite definitions (placeholder art), from the
sizes, frame counts, times and rectangles that the game's code needs; and the placeholder logo
image and silent sounds.

A line: id width height frames ms colour(hex, -1 none) anchorX anchorY [rect x y w h]..."""
import os
import struct
import wave
import zlib

sprites = {}


def put(ids, w, h, frames=1, ms=100, color='808080', ax=None, ay=None, rects=()):
    for i in ids:
        sprites[i] = (w, h, frames, ms, color, w // 2 if ax is None else ax, h // 2 if ay is None else ay, rects)


put(range(262166, 262176), 8, 8, color='806040', ax=0, ay=0)                    # message box borders
put([262186], 200, 120, 20, 100, 'e07020')                                      # intro
stages = [(60 + k * 40, (k % 3 - 1) * 16) for k in range(28)]
pairs = [(4, 28), (6, 29), (8, 30), (10, 31), (12, 32), (14, 33), (16, 34), (18, 35), (20, 36), (22, 37), (24, 38), (27, 39)]
for n, (s, b) in enumerate(pairs):
    stages.append((stages[s][0], -110 if n % 2 == 0 else 110))
put([262187], 1200, 360, color='8fbc5a', ax=0, ay=180, rects=[(x, y, 0, 0) for x, y in stages])  # world map
put([262188, 262189], 12, 20, 3, 100, 'ffffff')                                 # shop arrows
put([262190], 40, 40, color='604020')                                           # shop neighbour slot
put([262191], 48, 48, 4, 100, '805030')                                         # shop centre slot
put([262192], 30, 18, color='f0e0a0', ax=-34, ay=-10, rects=[(34, 10, 30, 18)])  # stock box
put([262193], 200, 70, color='402810')                                          # price panel
put([262194], 8, 10, color='604020', ax=0, ay=0)
put([262195], 8, 10, color='604020', ax=0, ay=0)
put([262196], 8, 10, color='604020', ax=8, ay=0)
put([262198, 262199, 262200, 262201], 20, 20, color='d03020')                   # bombs
put([262202], 20, 20, color='909090')                                           # dig tool
put(list(range(262203, 262209)) + list(range(262215, 262225)) + list(range(327734, 327753)), 20, 20, color='40a0e0')
put(range(262231, 262239), 12, 12, 3, 100, 'ffffff')                            # scroll arrows
put([262239, 262240], 8, 8, color='ffff00', ax=-10, ay=-10)                     # aim and dig markers
put([262241], 16, 80, 4, 150, '303030', ax=20, ay=-30, rects=[(-10, 116, 0, 0), (-18, 32, 12, 76)])  # health bar
put([262242], 12, 76, color='e02020', ax=0, ay=0)                               # health fill
put([262243], 240, 22, color='303030', ax=0, ay=0, rects=[(70, 5, 160, 12), (4, 3, 60, 16), (120, 11, 0, 0)])
put([262244], 160, 12, color='ffc000', ax=0, ay=0)                              # score fill
put([262245], 160, 12, color='c02020', ax=0, ay=0)                              # score lost
put([262246], 5, 9, 14, 100, 'ffe060', ax=0, ay=0, rects=[(0, 0, 7, 9)])        # small digits
put([262247], 5, 9, 14, 100, '909090', ax=0, ay=0, rects=[(0, 0, 7, 9)])        # grey digits
put([262248], 7, 12, 18, 100, 'ffffff', ax=0, ay=0, rects=[(0, 0, 9, 12)])      # big digits
put([262249, 262250], 120, 60, 10, 100, 'f0c040')                               # mystery box good, bad
put([262251, 262252], 240, 30, 10, 100, '603080', ax=0)                         # mystery banner
put([262253], 24, 24, 4, 100, 'ff4040')                                         # target
put([262254, 262255], 60, 60, 8, 100, 'fff0a0')                                 # sparkle, flash
put([262256, 262257, 262258, 262259, 262260, 262261, 262263, 262359, 327757], 24, 24, 4, 100, 'ffd700')
put(range(262278, 262283), 28, 28, color='5a9a3a', ax=0, ay=0)                  # surface tiles
put([327754], 28, 28, 4, 150, 'c08040', ax=0, ay=0)                             # shop on the surface
put(range(327684, 327690), 28, 28, color='5a9a3a', ax=0, ay=0)
put([327690], 28, 4, 4, 100, 'ffffff', ax=0, ay=0)                              # row 4 marks
put([262283, 262284, 262285, 262288, 262289, 262290], 8, 8, 6, 80, 'ffe0a0')    # effects
put([262286, 262287], 6, 6, 4, 100, 'ffffff', ax=-11, ay=-11)                   # dig indicators
put([262291, 262292, 262293, 262294], 28, 28, 4, 150, 'ff6020', ax=0, ay=0)     # hazards
put([262295], 240, 22, color='-1', ax=0, ay=0)
put([262297], 16, 16, 4, 100, '40c040')                                         # stage cells
put([262298], 16, 16, 4, 100, '4080ff')
put([262299], 16, 16, 4, 100, 'c0c0c0')
put([262332], 16, 16, 4, 100, 'ffd040')
put([262333], 16, 16, 4, 100, '808080')
put([262300] + list(range(262303, 262310)), 22, 22, 4, 120, 'a040c0')           # ground enemies
put([262339, 262340] + list(range(262342, 262346)), 20, 16, 4, 120, '40c0c0')    # air enemies
put([262314], 8, 8, 4, 100, 'ff2020', ax=4, ay=22)                              # map cursor
put([262315, 262316, 262317], 16, 4, 4, 100, 'ffd700', ax=8, ay=-10)            # stage meters
put([262318, 262319], 6, 12, 4, 100, 'ffffff')                                  # milestones
put([262320, 262321, 262322], 28, 8, color='40ff40', ax=0, ay=0, rects=[(0, 0, 28, 8)])
put([262326], 100, 22, color='303030', ax=0, ay=0, rects=[(4, 4, 90, 14)])      # endless score
put([262327], 80, 22, color='303030', ax=80, ay=0, rects=[(-76, 4, 70, 14)])    # endless timer
put([262335], 5, 9, 14, 100, 'ffffff', ax=0, ay=0, rects=[(0, 0, 7, 9)])
put([262336], 200, 30, color='303030', ax=100, ay=30, rects=[(-90, -26, 180, 20)])
put(list(range(262346, 262359)) + [262360, 262361] + list(range(327680, 327684)), 20, 26, 4, 100, '2050e0',
    ax=10, ay=26, rects=[(0, -14, 1, 1)])                                        # the digger
put([327697, 327699, 327701, 327704, 327718, 327721, 327725], 120, 120, 10, 1000, 'd4a017')  # special items
put(list(range(327759, 327773)), 12, 12, 4, 100, 'ffd700')                      # map icons

out = os.path.join(os.path.dirname(__file__), '..', 'resources', 'sprites.txt')
with open(out, 'w') as f:
    for i in sorted(sprites):
        w, h, frames, ms, color, ax, ay, rects = sprites[i]
        f.write(' '.join(str(v) for v in [i, w, h, frames, ms, color, ax, ay] + [v for r in rects for v in r]) + '\n')


def png(path, width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


resources = os.path.join(os.path.dirname(__file__), '..', 'resources')
for folder in ('img', 'snd'):
    if not os.path.isdir(os.path.join(resources, folder)):
        os.makedirs(os.path.join(resources, folder))
png(os.path.join(resources, 'img', '65537.png'), 160, 80, (224, 112, 32))
for sound, seconds in ((131072, 2), (65539, 1)):
    w = wave.open(os.path.join(resources, 'snd', '%d.wav' % sound), 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(8000)
    w.writeframes(b'\x80' * 8000 * seconds)
    w.close()
