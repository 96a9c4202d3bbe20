#!/usr/bin/env python3
"""Builds the resource files of src/main/resources, and Config.java, from the text sources in tools/res.

Run from the repository root:  python3 tools/resources.py
Sources: font.txt (the bitmap font), sprites.txt (sprite sheets: flat placeholder boxes), strings_*.txt
(string tables 78-82), menus/*.txt (menu layouts 67-77), maps.txt (house maps), images.txt (other pictures).
Formats are described at the top of each source file.
"""
import os
import struct
import zlib

SRC = 'tools/res'
OUT = 'src/main/resources'
sizes = {}  # resource id read with GameEngine.readResource -> byte size (Config.resourceSizes)


def write(name, data, resource_id=None):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    if resource_id is not None:
        sizes[resource_id] = len(data)


def lines(name):
    """The source's lines, without blank lines and comment lines (those starting with '# ')."""
    with open(os.path.join(SRC, name), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.strip() and not line.startswith('# '):
                yield line


def colour(text):
    value = int(text, 16)
    return (value >> 16, value >> 8 & 255, value & 255, 255) if len(text) <= 6 else \
        (value >> 24, value >> 16 & 255, value >> 8 & 255, value & 255)


class Canvas:
    """An RGBA picture written as PNG."""

    def __init__(self, width, height, fill=(0, 0, 0, 0)):
        self.width, self.height = width, height
        self.pixels = [list(fill) for _ in range(width * height)]

    def rect(self, x, y, w, h, rgba):
        for row in range(max(y, 0), min(y + h, self.height)):
            for col in range(max(x, 0), min(x + w, self.width)):
                self.pixels[row * self.width + col] = list(rgba)

    def box(self, x, y, w, h, rgba):
        """A flat box with a darker one-pixel border, so that boxes side by side stay apart."""
        self.rect(x, y, w, h, [c * 5 // 8 for c in rgba[:3]] + [rgba[3]])
        self.rect(x + 1, y + 1, w - 2, h - 2, rgba)

    def text(self, x, y, string, rgba):
        for ch in string.encode('latin-1'):
            glyph = FONT.get(ch, FONT[32])
            for row, bits in enumerate(glyph):
                for col, bit in enumerate(bits):
                    if bit == '#':
                        self.rect(x + col, y + row, 1, 1, rgba)
            x += len(glyph[0]) + 1

    def png(self):
        raw = b''.join(b'\0' + bytes(v for p in self.pixels[r * self.width:(r + 1) * self.width] for v in p)
                       for r in range(self.height))

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.width, self.height, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def read_font():
    font, code = {}, None
    for line in lines('font.txt'):
        if line.startswith('char '):
            code = int(line.split()[1])
            font[code] = []
        else:
            font[code].append(line)
    return font


FONT = read_font()


# --- sprite sheets (format: see SpriteSheet.java) ---

def image_id(sheet, bank=0):
    return 1024 + sheet * 4 + bank


def sheet_file(sequences):
    """sequences: list of dicts with id, image, origin (x, y), width, mirror, first, descent, cells [(x, y, w, h, ox, oy)],
    frames [(cell, ms, ax, ay, [(px, py), ...])], points per frame."""
    data = struct.pack('>B', len(sequences))
    for s in sequences:
        data += struct.pack('>hihhhhBBB', s['id'], s['image'], s['origin'][0], s['origin'][1], s['width'], s['mirror'],
                            s.get('first', 0), s.get('descent', 0), len(s['cells']))
        for cell in s['cells']:
            data += struct.pack('>hhhhhh', *cell)
        data += struct.pack('>BB', len(s['frames']), s['points'])
        for cell, ms, ax, ay, points in s['frames']:
            data += struct.pack('>Bhhh', cell, ms, ax, ay)
            for px, py in points:
                data += struct.pack('>hh', px, py)
    return data


def build_font():
    codes = range(32, 256)
    widths = [len(FONT[c][0]) if c in FONT else 0 for c in codes]
    height = len(FONT[32])
    strip = Canvas(max(sum(widths), 1), height)
    cells, x = [], 0
    for c, w in zip(codes, widths):
        glyph = FONT.get(c, [])
        for row, bits in enumerate(glyph):
            for col, bit in enumerate(bits):
                if bit == '#':
                    strip.rect(x + col, row, 1, 1, (255, 255, 255, 255))
                elif any(glyph[r][k] == '#' for r in range(max(row - 1, 0), min(row + 2, height))
                         for k in range(max(col - 1, 0), min(col + 2, w))):
                    # a dark outline, so that the white text reads on light fields too
                    strip.rect(x + col, row, 1, 1, (16, 24, 48, 255))
        cells.append((x, 0, w, height, 0, 0))
        x += w
    write(str(image_id(0)), strip.png())
    write('0', sheet_file([{'id': 0, 'image': image_id(0), 'origin': (0, 0), 'width': 0, 'mirror': 0, 'first': 32,
                            'descent': 3, 'cells': cells, 'frames': [(0, 1000, 0, 0, [])], 'points': 0}]))


def build_sprites():
    """sprites.txt: 'sheet <id> [banks=<rgb>,<rgb>...]' then its sequences
    'seq <id> <w>x<h> <rgb>[,<rgb>...] [origin=top|bottom|center|<x>,<y>] [frames=<n>]': one flat box per colour (one cell
    each), shown frame after frame; a bank b > 0 repaints every box in the bank's colour."""
    sheets = []
    for line in lines('sprites.txt'):
        words = line.split()
        if words[0] == 'sheet':
            options = dict(w.split('=') for w in words[2:])
            sheets.append((int(words[1]), options.get('banks', '').split(',') if 'banks' in options else [], []))
        else:
            options = dict(w.split('=') for w in words[4:])
            w, h = map(int, words[2].split('x'))
            sheets[-1][2].append((int(words[1]), w, h, words[3].split(','), options.get('origin', 'top'),
                                  int(options.get('frames', '1'))))
    for sheet, banks, seqs in sheets:
        for bank in range(len(banks) + 1):
            width = sum(w * len(cols) for _, w, _, cols, _, _ in seqs)
            strip = Canvas(width, max(h for _, _, h, _, _, _ in seqs))
            x = 0
            for _, w, h, cols, _, _ in seqs:
                for col in cols:
                    strip.box(x, 0, w, h, colour(banks[bank - 1] if bank else col))
                    x += w
            write(str(image_id(sheet, bank)), strip.png())
        sequences, x = [], 0
        for seq, w, h, cols, origin, frames in seqs:
            ox, oy = {'top': (0, 0), 'bottom': (w // 2, h), 'center': (w // 2, h // 2)}.get(origin) or \
                map(int, origin.split(','))
            cells = []
            for _ in cols:
                cells.append((x, 0, w, h, 0, 0))
                x += w
            sequences.append({'id': seq, 'image': image_id(sheet), 'origin': (ox, oy), 'width': w, 'mirror': w,
                              'cells': cells, 'points': 2,
                              'frames': [(f % len(cols), 200, 0, 0, [(-w // 2, 0), (w // 2, 0)]) for f in range(max(frames, len(cols)))]})
        write(str(sheet), sheet_file(sequences))


# --- string tables 78-82 ---

def build_strings():
    """strings_<lang>.txt: '<id> <text>' per line; '|' is a new line, '~' the coin sign, '%1'..'%9' arguments."""
    for table, lang in enumerate(['en', 'fr', 'de', 'it', 'es'], 78):
        texts = {}
        if not os.path.exists(os.path.join(SRC, 'strings_%s.txt' % lang)):
            continue
        for line in lines('strings_%s.txt' % lang):
            number, _, text = line.partition(' ')
            texts[int(number)] = text
        count = max(texts)
        data = struct.pack('<I', count) + b''.join(texts.get(i, '').encode('latin-1') + b'\0' for i in range(count + 1))
        write(str(table), data, table)


# --- menu layouts 67-77 (format: see Menu.load) ---

TAGS = {'entity': 1, 'sprite': 2, 'text': 3, 'shape': 4}


def build_menus():
    """menus/<id>.txt: 'menu <id> <x> <y> <w> <h> [bg=<png id>] [color=<rgb>]' then one child per line:
    '<kind> <typeId> <flags> <visible> <x> <y> <depth> <w> <h>' and for sprites 'sheet=<id> seq=<n>', for texts
    'page=<str id> align=<0-2> vcenter=<0|1> bg=<rgb|-1> border=<rgb|-1>'."""
    menus = []
    for line in (line for name in sorted(os.listdir(os.path.join(SRC, 'menus'))) for line in lines('menus/' + name)):
        words = line.split()
        options = dict(w.split('=') for w in words if '=' in w)
        words = [w for w in words if '=' not in w]
        if words[0] == 'menu':
            menus.append((int(words[1]), [int(v) for v in words[2:6]], options, []))
        else:
            menus[-1][3].append((words[0], [int(v) for v in words[1:9]], options))
    for menu, (x, y, w, h), options, children in menus:
        data = struct.pack('<IBiiHHHHH', 0, len(children), int(options.get('bg', '-1')),
                           int(options.get('color', '0'), 16), x, y, 0, w, h)
        for kind, (type_id, flags, visible, cx, cy, depth, cw, ch), extra in children:
            data += struct.pack('<BiiBHHhHH', TAGS[kind], type_id, flags, visible, cx, cy, depth, cw, ch)
            if kind == 'sprite':
                data += struct.pack('<iB', int(extra.get('sheet', '-1')), int(extra.get('seq', '0')))
            elif kind == 'text':
                colours = [-1 if extra.get(k, '-1') == '-1' else int(extra[k], 16) for k in ('bg', 'border')]
                data += struct.pack('<iiBii', int(extra.get('page', '-1')), 0,
                                    int(extra.get('align', '0')) << 4 | int(extra.get('vcenter', '0')), *colours)
        write(str(menu), data, menu)


# --- maps (format: see TileMap.java) ---

def build_maps():
    """maps.txt: 'map <resource id>', then rows of ground tiles (one character per 16 px cell, the index in the
    'tiles' line), then 'obj <code> <column> <row>' lines for the object codes Level reads."""
    maps, tiles = [], None
    for line in lines('maps.txt'):
        words = line.split()
        if words[0] == 'tiles':
            tiles = words[1]
        elif words[0] == 'map':
            maps.append((int(words[1]), [], []))
        elif words[0] == 'obj':
            maps[-1][2].append(tuple(int(v) for v in words[1:4]))
        else:
            maps[-1][1].append(line.strip())
    for resource, rows, objects in maps:
        width, height = len(rows[0]), len(rows)
        codes = bytearray(width * height)
        for code, col, row in objects:
            codes[row * width + col] = code
        data = bytes([width, height]) + bytes(tiles.index(c) for row in rows for c in row) + bytes(codes)
        write(str(resource), data, resource)


def build_images():
    """images.txt: 'image <file> <w> <h> <rgba>' then 'box <x> <y> <w> <h> <rgba>' and 'text <x> <y> <rgba> <text>'."""
    pictures = []
    for line in lines('images.txt'):
        words = line.split(None, 4)
        if words[0] == 'image':
            pictures.append((words[1], Canvas(int(words[2]), int(words[3]), colour(words[4]))))
        elif words[0] == 'box':
            x, y, w, h, rgba = line.split()[1:]
            pictures[-1][1].rect(int(x), int(y), int(w), int(h), colour(rgba))
        else:
            x, y, rgba, text = words[1:]
            pictures[-1][1].text(int(x), int(y), text, colour(rgba))
    for name, canvas in pictures:
        write(name, canvas.png())


def build_sounds():
    """Sounds 83-92: AMR-NB files of silent (NO_DATA) frames; 93: a MIDI file with one silent track."""
    for sound in range(83, 93):
        write(str(sound), b'#!AMR\n' + b'\x7c' * 10, sound)
    track = b'\x00\xff\x51\x03\x07\xa1\x20\x83\x60\xff\x2f\x00'
    write('93', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track, 93)


def build_config():
    size = max(sizes) + 1
    table = ',\n        '.join(', '.join(str(sizes.get(i, 0)) for i in range(row, min(row + 16, size)))
                                for row in range(0, size, 16))
    with open('src/main/java/unnamed/Config.java', 'w') as f:
        f.write('package unnamed;\n\n/** Byte size of each resource file "/n" read with GameEngine.readResource, by n. '
                'Written by tools/resources.py. */\npublic final class Config {\n    public static int[] resourceSizes = {\n        %s\n    };\n}\n'
                % table)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    build_font()
    build_sprites()
    build_strings()
    build_menus()
    build_maps()
    build_images()
    build_sounds()
    build_config()
