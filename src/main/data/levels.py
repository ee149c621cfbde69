"""Writes the tile set and the levels under src/main/resources/data/ from their text form in
levels/*.txt. A level file holds settings, one a line ("name values..."), then "map" and its rows
of characters; the LEGEND below gives each character's ground and object. Byte orders: TileSet,
TileMap, Level, EffectLayer, ObjectLayer and LevelReader in src/main/java."""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources', 'data')
TILESET = 1703961
# the tile set's one group: (type, colour of the placeholder image, -1 for none)
CELLS = [(10, -1), (20, 0x5a9a3a), (30, 0xc89858), (9, 0x4a3020), (25, 0x505050), (8, 0x3a2818), (23, 0x707070),
         (53, 0x906030), (58, 0xa07040), (57, 0xb08050), (13, -1), (31, 0xfff080), (32, 0xffe060), (33, 0xffd040),
         (34, 0xffc020), (35, 0xffb000), (36, 0xf0a000), (37, 0xe09000), (38, 0xd08000), (39, 0x806040),
         (40, 0x907050), (41, 0x9a9a9a), (42, 0x7a7a7a), (43, 0x5a5a5a), (48, 0xa040ff), (49, 0xff40a0),
         (50, 0x40ffa0), (51, 0xff8000), (24, -1), (7, -1), (44, 0xff0000)]
INDEX = dict((t, i) for i, (t, c) in enumerate(CELLS))
# character: (ground type, object type or None)
LEGEND = {'.': (10, None), '_': (20, None), 'S': (20, 13), '#': (30, None), 'o': (9, None), 'W': (25, None),
          'g': (30, 31), 'G': (30, 33), '$': (30, 36), 'r': (30, 41), 'R': (30, 42), 'X': (30, 43), '?': (30, 48),
          '*': (30, 49), 'b': (30, 50), '!': (9, 51), '~': (9, 24), 'k': (9, 7), 'c': (30, 39), 'h': (10, 31),
          'H': (10, 33), 'j': (10, 41), 'J': (10, 42), 'q': (10, 48), 'Q': (10, 43), 'y': (10, 50), 'Y': (10, 35)}


def ints(*values):
    return struct.pack('>%di' % len(values), *values)


def write(res, data):
    with open(os.path.join(OUT, '%d.bin' % res), 'wb') as f:
        f.write(data)


def tilemap(rows, pick):
    data = ints(len(rows[0]), len(rows)) + bytes([1, 0])
    for row in rows:
        for ch in row:
            t = pick(LEGEND[ch])
            data += struct.pack('>b', -1 if t is None else INDEX[t])
    return data


def level(path):
    settings, rows = {}, []
    with open(path) as f:
        lines = [l.rstrip('\n') for l in f]
    at = lines.index('map')
    for line in lines[:at]:
        if line.strip() and not line.startswith('#'):
            name, rest = line.split(None, 1)
            settings[name] = [int(v) for v in rest.split()]
    rows = [l for l in lines[at + 1:] if l]
    assert all(len(r) == len(rows[0]) for r in rows), path
    res = settings['id'][0]
    layers = [(0, res + 100), (1, res + 200)]
    write(res + 100, tilemap(rows, lambda c: c[0]))
    write(res + 200, tilemap(rows, lambda c: c[1]))
    if 'rock' in settings:
        write(res + 300, ints(*settings['rock']) + ints(0))
        layers.append((3, res + 300))
    if 'decor' in settings:
        d = settings['decor']
        data = struct.pack('>h', len(d) // 4)
        for i in range(0, len(d), 4):
            data += struct.pack('>bbbi', d[i], d[i + 1], d[i + 2], d[i + 3])
        write(res + 400, data)
        layers.append((6, res + 400))
    if 'markers' in settings:
        m = settings['markers']
        data = ints(0, 0, 0, 0) + struct.pack('>h', len(m) // 2)
        for i in range(0, len(m), 2):
            data += struct.pack('>Bbbbb', 0, m[i], m[i + 1], 0, 0) + ints(0, 0, 0, 0)
        write(res + 500, data)
        layers.append((7, res + 500))
    s = settings
    data = struct.pack('>b', s['tileset'][0]) + bytes(s['mysteries'])
    data += ints(*(s['lives'] + s['costs'] + s['counts'] + s['events'] + s['prices'] + s['enemies'] + s['spawns']
                   + s['scores'] + s['depth']))
    data += struct.pack('>bbbB', s['start'][0], s['start'][1], s['flag'][0], len(layers))
    for kind, layer in layers:
        data += struct.pack('>b', kind) + ints(layer)
    write(res, data)


if __name__ == '__main__':
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    data = bytes([1, len(CELLS)])
    for t, c in CELLS:
        data += struct.pack('>b', t) + ints(c)
    write(TILESET, data)
    for name in sorted(os.listdir(os.path.join(HERE, 'levels'))):
        level(os.path.join(HERE, 'levels', name))
