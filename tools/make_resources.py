#!/usr/bin/env python3
# make_resources.py: makes the resources the game reads from its jar, into src/main/resources/.
#
# The first commit holds only Java sources. This script writes stand-ins for the rest: placeholder
# art (plain PNG images of the sizes the code lays out with), silent music (valid MIDI files with no
# notes) and the plain data files (lookup tables, the loading animation, the text tables).
#
# Run it from the repository root:   python3 tools/make_resources.py
# It uses the Python standard library only, and its output is the same on every run.
#
# Layout conventions (all read with java.io.DataInputStream, so big-endian):
#   u8/s8/u16/s16/s32/f32  plain values
#   string                 u8 length, then that many UTF-16BE chars (GameUtils.readString)
#   arr1                   u16 count, then the elements; a count of 0 reads back as null
#                          (GameUtils.readArray with defaultSizeType 1)
#   jagged                 u16 row count, then each row as an arr1
#   to EOF                 raw elements up to the end of the file (size type 4, no header)
# Packed images hold only a PNG's IDAT data followed by its 4-byte CRC; GameUtils.encodePng puts
# the signature, IHDR, PLTE, tRNS and IEND back around it.
#
# To add a file, write a make_* function and call it from main().

import math
import os
import struct
import zlib

OUT_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, "src", "main", "resources")


def write_file(name, data):
    path = os.path.join(OUT_DIR, name)
    with open(path, "wb") as f:
        f.write(data)
    return path


# --------------------------------------------------------------------------------------------------
# Big-endian writer


class Out:
    """Collects bytes in the layouts the game's readers expect."""

    def __init__(self):
        self.buf = bytearray()

    def data(self):
        return bytes(self.buf)

    def raw(self, b):
        self.buf += b
        return self

    def u8(self, v):
        self.buf += struct.pack(">B", v)
        return self

    def s8(self, v):
        self.buf += struct.pack(">b", v)
        return self

    def u16(self, v):
        self.buf += struct.pack(">H", v)
        return self

    def s16(self, v):
        self.buf += struct.pack(">h", v)
        return self

    def s32(self, v):
        self.buf += struct.pack(">i", v)
        return self

    def f32(self, v):
        self.buf += struct.pack(">f", v)
        return self

    def string(self, s):
        # GameUtils.readString: u8 length, then readChar per char (UTF-16BE, BMP only).
        units = s.encode("utf-16-be")
        if len(units) // 2 != len(s) or len(s) > 255:
            raise ValueError("string too long or outside the BMP: %r" % s)
        self.u8(len(s))
        self.buf += units
        return self

    def elements(self, kind, values):
        write = {"u8": self.u8, "s8": self.s8, "s16": self.s16, "u16": self.u16,
                 "s32": self.s32, "f32": self.f32}[kind]
        for v in values:
            write(v)
        return self

    def arr1(self, kind, values):
        # u16 count + elements. kind "bytes" takes a bytes object.
        if len(values) > 0xFFFF:
            raise ValueError("array too long for a u16 count")
        self.u16(len(values))
        if kind == "bytes":
            self.buf += bytes(values)
        else:
            self.elements(kind, values)
        return self

    def arr_s32len(self, b):
        # readArrayOfType(0, 0, 2, ...): s32 length, then the bytes.
        self.s32(len(b))
        self.buf += bytes(b)
        return self

    def jagged(self, kind, rows):
        # readArray(2, type): u16 row count, then each row as arr1. An empty row reads back as null.
        self.u16(len(rows))
        for row in rows:
            self.arr1(kind, row)
        return self

    def string_array(self, strings):
        # GameUtils.readStringArray: u16 count, then count strings.
        self.u16(len(strings))
        for s in strings:
            self.string(s)
        return self


# --------------------------------------------------------------------------------------------------
# PNG helpers


PNG_SIGNATURE = b"\x89PNG\r\n\x1a\n"


def png_chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def pack_rows(pixels, width, height, depth, channels=1):
    """Filter type 0 scanlines. pixels: flat list of samples (palette indices, or RGBA bytes with
    channels=4 at depth 8)."""
    raw = bytearray()
    per_row = width * channels
    for y in range(height):
        row = pixels[y * per_row:(y + 1) * per_row]
        raw.append(0)
        if depth == 8:
            raw += bytes(row)
        else:
            per_byte = 8 // depth
            for x in range(0, width, per_byte):
                b = 0
                for i in range(per_byte):
                    v = row[x + i] if x + i < width else 0
                    b |= v << (8 - depth * (i + 1))
                raw.append(b)
    return bytes(raw)


def idat_data(pixels, width, height, depth, channels=1):
    return zlib.compress(pack_rows(pixels, width, height, depth, channels), 9)


def idat_payload_with_crc(pixels, width, height, depth, channels=1):
    """The IDAT data plus its 4-byte chunk CRC, as the packed files (loadTileData, SpriteSheet,
    menu strips) store one image. encodePng writes the IDAT length as slice length - 4."""
    data = idat_data(pixels, width, height, depth, channels)
    return data + struct.pack(">I", zlib.crc32(b"IDAT" + data) & 0xFFFFFFFF)


def png_file(width, height, depth, colour_type, idat, plte=None, trns=None):
    out = PNG_SIGNATURE
    out += png_chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, depth, colour_type, 0, 0, 0))
    if plte is not None:
        out += png_chunk(b"PLTE", plte)
        if trns:
            out += png_chunk(b"tRNS", trns)
    out += png_chunk(b"IDAT", idat)
    out += png_chunk(b"IEND", b"")
    return out


def encode_png_like_game(width, height, depth, colour_type, plte, trns, payload):
    """Python copy of GameUtils.encodePng, for checking packed images: it rebuilds the PNG from
    an IDAT payload that ends with its CRC. PLTE/tRNS are written only when plte is not None, and
    tRNS only when it is not None (the game passes null for a zero-length row)."""
    out = PNG_SIGNATURE
    out += png_chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, depth, colour_type, 0, 0, 0))
    if plte is not None:
        out += png_chunk(b"PLTE", plte)
        if trns is not None:
            out += png_chunk(b"tRNS", trns)
    out += struct.pack(">I", len(payload) - 4) + b"IDAT" + payload
    out += b"\x00\x00\x00\x00IEND\xaeB`\x82"
    return out


def argb(c):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255)


class Canvas:
    """An indexed image drawn with a few primitives. Colours are 0xAARRGGBB; alpha 0 is clear."""

    def __init__(self, width, height, background=0x00000000):
        self.w = width
        self.h = height
        self.colours = []
        self.index = {}
        self.px = [self.ink(background)] * (width * height)

    def ink(self, colour):
        if colour not in self.index:
            self.index[colour] = len(self.colours)
            self.colours.append(colour)
        return self.index[colour]

    def set(self, x, y, colour):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = self.ink(colour)

    def rect(self, x, y, w, h, colour):
        i = self.ink(colour)
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                self.px[yy * self.w + xx] = i

    def frame(self, x, y, w, h, colour, thick=1):
        self.rect(x, y, w, thick, colour)
        self.rect(x, y + h - thick, w, thick, colour)
        self.rect(x, y, thick, h, colour)
        self.rect(x + w - thick, y, thick, h, colour)

    def round_rect(self, x, y, w, h, r, colour):
        # A rectangle with its corners cut on a circle of radius r.
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                dx = max(x + r - xx - 0.5, xx + 0.5 - (x + w - r), 0)
                dy = max(y + r - yy - 0.5, yy + 0.5 - (y + h - r), 0)
                if dx * dx + dy * dy <= r * r:
                    self.set(xx, yy, colour)

    def line(self, x0, y0, x1, y1, colour):
        dx, dy = abs(x1 - x0), -abs(y1 - y0)
        sx, sy = (1 if x0 < x1 else -1), (1 if y0 < y1 else -1)
        err = dx + dy
        while True:
            self.set(x0, y0, colour)
            if x0 == x1 and y0 == y1:
                return
            e2 = 2 * err
            if e2 >= dy:
                err += dy
                x0 += sx
            if e2 <= dx:
                err += dx
                y0 += sy

    def disc(self, cx, cy, r, colour):
        # Pixel centres within r of (cx, cy); use a .5 centre for even sizes.
        for yy in range(int(cy - r) - 1, int(cy + r) + 2):
            for xx in range(int(cx - r) - 1, int(cx + r) + 2):
                if (xx - cx) ** 2 + (yy - cy) ** 2 <= r * r:
                    self.set(xx, yy, colour)

    def ring(self, cx, cy, r, colour):
        for yy in range(int(cy - r) - 2, int(cy + r) + 3):
            for xx in range(int(cx - r) - 2, int(cx + r) + 3):
                if abs(math.hypot(xx - cx, yy - cy) - r) <= 0.5:
                    self.set(xx, yy, colour)

    def polygon(self, points, colour):
        # Even-odd fill sampled at pixel centres.
        ys = [p[1] for p in points]
        n = len(points)
        for yy in range(max(int(min(ys)), 0), min(int(max(ys)) + 1, self.h)):
            sy = yy + 0.5
            xs = []
            for i in range(n):
                (x0, y0), (x1, y1) = points[i], points[(i + 1) % n]
                if (y0 <= sy < y1) or (y1 <= sy < y0):
                    xs.append(x0 + (sy - y0) * (x1 - x0) / (y1 - y0))
            xs.sort()
            for a, b in zip(xs[0::2], xs[1::2]):
                for xx in range(int(math.ceil(a - 0.5)), int(math.ceil(b - 0.5))):
                    self.set(xx, yy, colour)

    def palette_bytes(self):
        plte = bytearray()
        for c in self.colours:
            r, g, b, _ = argb(c)
            plte += bytes((r, g, b))
        alphas = [argb(c)[3] for c in self.colours]
        # tRNS may stop at the last entry that is not opaque.
        last = max([i for i, a in enumerate(alphas) if a != 255], default=-1)
        trns = bytes(alphas[:last + 1]) if last >= 0 else None
        return bytes(plte), trns

    def depth(self):
        n = len(self.colours)
        if n > 256:
            raise ValueError("more than 256 colours")
        for d in (1, 2, 4, 8):
            if n <= (1 << d):
                return d

    def png(self):
        """The whole PNG file: colour type 3, the smallest bit depth, tRNS when any colour is
        not opaque."""
        plte, trns = self.palette_bytes()
        d = self.depth()
        return png_file(self.w, self.h, d, 3, idat_data(self.px, self.w, self.h, d), plte, trns)

    def packed(self):
        """(width, height, depth, plte, trns, payload) for the packed files: payload is the IDAT
        data plus CRC, plte/trns go into the palette rows."""
        plte, trns = self.palette_bytes()
        d = self.depth()
        return self.w, self.h, d, plte, trns, idat_payload_with_crc(self.px, self.w, self.h, d)


def plain_png(width, height, colour=0xFF808080, border=None):
    """A plain w x h PNG (colour type 3), optionally with a 1-pixel border."""
    c = Canvas(width, height, colour)
    if border is not None:
        c.frame(0, 0, width, height, border)
    return c.png()


def rgba_png(width, height, rgba_pixels):
    """A colour type 6 PNG from a flat list of r, g, b, a bytes."""
    return png_file(width, height, 8, 6, idat_data(rgba_pixels, width, height, 8, 4))


# --------------------------------------------------------------------------------------------------
# 1. Images: GameUtils.imageNames, each loaded as "/" + name + ".png" (GameUtils.loadImage).
#
# index name     size     why this size (file: use)
#  0-3  logo1-4  160x80   SplashScreen.setActive: drawn centred at (120,160) on white, 1.45 s each
#  4    splash   240x320  SplashScreen step 4: the title screen, centred on the 240x320 screen
#  5-8  sk_ex,   48x20    Indicator: soft-key icon of two 24-px halves, inactive left / active right
#       sk_bk,            (drawn at x - halfWidth when held); bounds halfWidth x 20 at y 300, at the
#       sk_fw,            left edge (layer 1) or the right edge (layer 0). Used by the menu hub.
#       sk_del
#  9    menubar  48x20    IconStrip/OptionField.paintBody: 8-px left cap, 27-px tile (x 8..35) and
#                         13-px right cap (x 35..48); stripHeight = image height = row pitch;
#                         arrows of 12 px are centred in it
# 10    indi0    48x12    IndicatorIcon: four 12x12 cells left, right, up, down (x = -index*12)
# 11    campo    100x160  drawPitch (anchor 3) and createScene(7): pitch centred at (151,125) in a
#                         204x218 panel beside the formation strip at x 63; fillFrame offsets are
#                         bytes * width * 0.006, so x +-2516 -> +-47 px, z +-4016 -> +-75 px
# 12    point    7x7      drawPitch: one marker per player, centred (anchor 3)
# 13    esq1     160x96   ItemList help scripts 3/4 (getSpriteData): text wraps at 170 px in the
# 14    esq2     160x64   199-wide createScene(0) panel; script 5
# 15-27 tel..tp3 64x64    stadium textures, reached only through stadium.bin (Scheduler:
#                         ImageCache handles / TileMap tile image); power of two for M3G textures
# 28    indi1    15x8     player markers (preloaded GameScreen.onLoad 28-31; drawn by the missing
# 29    indi2    15x8     player code): small down-pointing triangles
# 30    scan     88x55    Hud radar: world z +-4016 on x, x +-2516 on y (ratio 1.6);
#                         height <= 58 (panel), panelX = 233 - w must leave 134 px for the rows
# 31    scanball 5x5      radar ball, centred on the ball position
# 32-44 tprep..  180x40   Hud.setupAnimation: caption art sliding in as slices, centred
#       ttr               in the 240x240 match view (tta/ttr: yellow/red card)
# 45    balone   51x51    Hud sprite 6 (51x51 at 23,244): ball for the curl gauge
# 46    efect    14x14    marker over it at x + progress*0.37 (0..37 px), y + 18
# 47    fuerza   226x28   power bar, sprite 7 (113x28): columns 0..112 empty bar, 113..225 full
#                         bar (the filled part is drawn from x - 113); lower rows clear so that
# 48    mfuerza  103x8    the scale drawn first at (x+5, y+19) shows through
# 49    mfondo   240x80   HUD panel backgrounds drawn at (0,240) (49 in set-piece modes, 50 else)
# 50    mfondob  240x80
# 51    bmarc    232x18   scoreboard bar: header width (x = (240-w)/2), drawn at y 5; 18 high leaves
#                         two 18-px scorer rows above y 298 (rows from 240 + h + 3)
# 52    mgoles   40x18    score box centred on the header


IMAGE_NAMES = [
    "logo1", "logo2", "logo3", "logo4", "splash", "sk_ex", "sk_bk", "sk_fw", "sk_del", "menubar",
    "indi0", "campo", "point", "esq1", "esq2", "tel", "tef", "tv1", "tv1_2", "tpv1", "tpv1_2",
    "tpv2", "tpv2_2", "tp1", "tp1_2", "tp2", "tp2_2", "tp3", "indi1", "indi2", "scan", "scanball",
    "tprep", "tf1", "tf2", "tfin", "tfalta", "tfjuego", "tpenalti", "tsbanda", "tspuerta", "tcorner",
    "tgol", "tta", "ttr", "balone", "efect", "fuerza", "mfuerza", "mfondo", "mfondob", "bmarc",
    "mgoles",
]

CLEAR = 0x00000000
WHITE = 0xFFFFFFFF
BLACK = 0xFF000000


def draw_logo(n):
    colours = [0xFF5A6E82, 0xFF7A6A5A, 0xFF5A7A66, 0xFF6E5A7A]
    c = Canvas(160, 80, colours[n])
    c.frame(0, 0, 160, 80, 0xFF303030, 2)
    c.rect(60, 20, 40, 40, 0xFFD8D8D8)
    return c


def draw_pitch_lines(c, x, y, w, h, line, box_w, box_d, goal_w, goal_d, circle_r):
    c.frame(x, y, w, h, line)
    mid = y + h // 2
    c.rect(x, mid, w, 1, line)
    c.ring(x + (w - 1) / 2.0, mid, circle_r, line)
    c.rect(x + w // 2 - 1, mid - 1, 2, 2, line)
    for top, sign in ((y, 1), (y + h - 1, -1)):
        bx = x + (w - box_w) // 2
        gx = x + (w - goal_w) // 2
        if sign > 0:
            c.frame(bx, top, box_w, box_d, line)
            c.frame(gx, top, goal_w, goal_d, line)
        else:
            c.frame(bx, top - box_d + 1, box_w, box_d, line)
            c.frame(gx, top - goal_d + 1, goal_w, goal_d, line)


def draw_grass(w, h, stripe):
    c = Canvas(w, h, 0xFF2E8B3A)
    for y in range(0, h, stripe * 2):
        c.rect(0, y, w, stripe, 0xFF36994A)
    return c


def draw_splash():
    c = draw_grass(240, 320, 20)
    draw_pitch_lines(c, 10, 10, 220, 300, WHITE, 120, 44, 56, 16, 30)
    c.round_rect(30, 120, 180, 80, 10, 0xFF203048)
    c.frame(34, 124, 172, 72, 0xFFE8C040)
    return c


def draw_softkey(symbol):
    c = Canvas(48, 20, CLEAR)
    for half, (face, ink) in enumerate(((0xFF66727E, 0xFFE0E0E0), (0xFFF0C040, 0xFF202020))):
        x0 = half * 24
        c.round_rect(x0 + 1, 1, 22, 18, 4, face)
        cx = x0 + 12
        if symbol == "x":
            for d in range(-4, 5):
                c.rect(cx + d - 1, 10 + d - 1, 2, 2, ink)
                c.rect(cx + d - 1, 10 - d - 1, 2, 2, ink)
        elif symbol == "back":
            c.polygon([(cx + 4, 5), (cx + 4, 15), (cx - 5, 10)], ink)
        elif symbol == "forward":
            c.polygon([(cx - 4, 5), (cx - 4, 15), (cx + 5, 10)], ink)
        else:  # delete: a bar
            c.rect(cx - 5, 9, 10, 3, ink)
    return c


def draw_menubar():
    c = Canvas(48, 20, CLEAR)
    c.round_rect(0, 0, 48, 20, 6, 0xFF8A5A10)
    c.round_rect(1, 1, 46, 18, 5, 0xFFE8A020)
    c.rect(6, 2, 36, 1, 0xFFF8D080)
    return c


def draw_arrows():
    c = Canvas(48, 12, CLEAR)
    ink = 0xFFFFE040
    c.polygon([(9, 1), (9, 11), (2, 6)], ink)            # left
    c.polygon([(15, 1), (15, 11), (22, 6)], ink)         # right
    c.polygon([(25, 9), (35, 9), (30, 2)], ink)          # up
    c.polygon([(37, 3), (47, 3), (42, 10)], ink)         # down
    return c


def draw_campo():
    c = draw_grass(100, 160, 10)
    draw_pitch_lines(c, 2, 3, 96, 154, WHITE, 50, 20, 24, 7, 12)
    return c


def draw_point():
    c = Canvas(7, 7, CLEAR)
    c.disc(3, 3, 3.4, 0xFF202020)
    c.disc(3, 3, 2.4, 0xFFFFD000)
    return c


def draw_keypad():
    c = Canvas(160, 96, 0xFFE4E4E4)
    c.frame(0, 0, 160, 96, 0xFF606060)
    for row in range(4):
        for col in range(3):
            x, y = 44 + col * 26, 8 + row * 21
            c.round_rect(x, y, 22, 17, 3, 0xFF9098A0)
            c.rect(x + 9, y + 7, 4, 3, 0xFF303030)
    return c


def draw_small_pitch():
    c = draw_grass(160, 64, 8)
    c.frame(0, 0, 160, 64, 0xFF606060)
    c.frame(6, 4, 148, 56, WHITE)
    c.rect(80, 4, 1, 56, WHITE)
    c.ring(80, 32, 9, WHITE)
    return c


STADIUM_COLOURS = {
    "tel": 0xFFC8C8C8, "tef": 0xFF8C8C80, "tv1": 0xFF707A88, "tv1_2": 0xFF6A7484,
    "tpv1": 0xFF7C8870, "tpv1_2": 0xFF76826A, "tpv2": 0xFF887870, "tpv2_2": 0xFF82726A,
    "tp1": 0xFF6E6E78, "tp1_2": 0xFF686872, "tp2": 0xFF786E6E, "tp2_2": 0xFF726868, "tp3": 0xFF707070,
}


def draw_texture(name):
    c = Canvas(64, 64, STADIUM_COLOURS[name])
    c.frame(0, 0, 64, 64, 0xFF505050)
    return c


def draw_marker(colour):
    c = Canvas(15, 8, CLEAR)
    c.polygon([(0, 0), (15, 0), (7.5, 8)], colour)
    return c


def draw_scan():
    c = Canvas(88, 55, 0xFF1E6A2C)
    c.frame(0, 0, 88, 55, 0xFFB0D0B0)
    c.rect(44, 0, 1, 55, 0xFFB0D0B0)
    c.ring(44, 27, 6, 0xFFB0D0B0)
    c.frame(0, 14, 12, 27, 0xFFB0D0B0)
    c.frame(76, 14, 12, 27, 0xFFB0D0B0)
    return c


def draw_ball_dot():
    c = Canvas(5, 5, CLEAR)
    c.disc(2, 2, 2.3, WHITE)
    return c


BANNER_COLOURS = {"tgol": 0xFFC89010, "tta": 0xFFE0C000, "ttr": 0xFFC02020}


def draw_banner(name):
    c = Canvas(180, 40, CLEAR)
    c.round_rect(0, 0, 180, 40, 8, WHITE)
    c.round_rect(2, 2, 176, 36, 6, BANNER_COLOURS.get(name, 0xFF30507A))
    if name in ("tta", "ttr"):
        c.rect(78, 6, 24, 28, WHITE)
        c.rect(80, 8, 20, 24, BANNER_COLOURS[name])
    return c


def draw_balone():
    c = Canvas(51, 51, CLEAR)
    c.disc(25, 25, 25.4, 0xFF202020)
    c.disc(25, 25, 23.6, 0xFFF0F0F0)
    c.polygon([(25, 17), (33, 23), (30, 32), (20, 32), (17, 23)], 0xFF303030)
    return c


def draw_efect():
    c = Canvas(14, 14, CLEAR)
    c.disc(6.5, 6.5, 6.8, 0xFF400000)
    c.disc(6.5, 6.5, 5.6, 0xFFF03020)
    return c


def draw_fuerza():
    c = Canvas(226, 28, CLEAR)
    for half in (0, 1):
        x0 = half * 113
        c.rect(x0 + 2, 2, 109, 14, 0xFFD0D0D0)
        c.rect(x0 + 3, 3, 107, 12, 0xFF303840)
        if half:
            for x in range(107):
                t = x / 106.0
                r = int(40 + 200 * t)
                g = int(200 - 150 * t)
                c.rect(x0 + 3 + x, 3, 1, 12, 0xFF000000 | (r << 16) | (g << 8) | 32)
    return c


def draw_mfuerza():
    c = Canvas(103, 8, CLEAR)
    for x in range(0, 103, 10):
        c.rect(x + 1, 0, 1, 8 if x % 50 == 0 else 4, 0xFFE0E0E0)
    return c


def draw_panel(colour):
    c = Canvas(240, 80, colour)
    c.rect(0, 0, 240, 2, 0xFF6A7A9A)
    c.rect(0, 58, 240, 1, 0xFF405070)
    return c


def draw_bmarc():
    c = Canvas(232, 18, 0xFF101820)
    c.frame(0, 0, 232, 18, 0xFFA0A8B0)
    return c


def draw_mgoles():
    c = Canvas(40, 18, BLACK)
    c.frame(0, 0, 40, 18, WHITE)
    return c


def image_canvas(index, name):
    if index <= 3:
        return draw_logo(index)
    if name == "splash":
        return draw_splash()
    if name.startswith("sk_"):
        return draw_softkey({"sk_ex": "x", "sk_bk": "back", "sk_fw": "forward", "sk_del": "del"}[name])
    if name == "menubar":
        return draw_menubar()
    if name == "indi0":
        return draw_arrows()
    if name == "campo":
        return draw_campo()
    if name == "point":
        return draw_point()
    if name == "esq1":
        return draw_keypad()
    if name == "esq2":
        return draw_small_pitch()
    if name in STADIUM_COLOURS:
        return draw_texture(name)
    if name == "indi1":
        return draw_marker(0xFFFFE040)
    if name == "indi2":
        return draw_marker(0xFF40E0FF)
    if name == "scan":
        return draw_scan()
    if name == "scanball":
        return draw_ball_dot()
    if 32 <= index <= 44:
        return draw_banner(name)
    return {
        "balone": draw_balone, "efect": draw_efect, "fuerza": draw_fuerza, "mfuerza": draw_mfuerza,
        "mfondo": lambda: draw_panel(0xFF24344F), "mfondob": lambda: draw_panel(0xFF1C2A44),
        "bmarc": draw_bmarc, "mgoles": draw_mgoles,
    }[name]()


def make_images():
    written = []
    for index, name in enumerate(IMAGE_NAMES):
        written.append(write_file(name + ".png", image_canvas(index, name).png()))
    return written


# --------------------------------------------------------------------------------------------------
# 2. Music: GameUtils.soundFiles, played by SoundPlayer as audio/midi. Silent: format 0, one track
# holding a tempo event, a rest of four 4/4 bars (8 s at 120 bpm) and the end of the track.

SOUND_FILES = ["splash.mid", "menu.mid", "prev.mid", "final.mid", "env.mid"]


def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def silent_midi(division=96, bars=4):
    track = vlq(0) + b"\xff\x51\x03" + (500000).to_bytes(3, "big")    # tempo: 120 bpm
    track += vlq(0) + b"\xff\x58\x04\x04\x02\x18\x08"                  # time signature 4/4
    track += vlq(division * 4 * bars) + b"\xff\x2f\x00"                 # rest, end of track
    header = b"MThd" + struct.pack(">IHHH", 6, 0, 1, division)
    return header + b"MTrk" + struct.pack(">I", len(track)) + track


def make_music():
    return [write_file(name, silent_midi()) for name in SOUND_FILES]


# --------------------------------------------------------------------------------------------------
# 3. arcsin.bin (GameUtils.loadStartupData: float32 to EOF). Despite the name, atan2Degrees reads
# table[(int)(minor/major * (n-1))] and needs table[n-1] = 45 where its cases meet, so the table is
# atan(i/(n-1)) in degrees, 0..45.

ARCTAN_ENTRIES = 256


def make_arcsin():
    out = Out()
    n = ARCTAN_ENTRIES
    for i in range(n):
        out.f32(math.degrees(math.atan(i / float(n - 1))))
    return [write_file("arcsin.bin", out.data())]


# --------------------------------------------------------------------------------------------------
# 4. shot.bin (Ball.loadStartupData: float32 to EOF). Ball uses offset = 20*(1-s)*v - 196*t with
# t = 0.4*(i+1): linear drag with 1/k = 20, g/k = 196, so s[i] = exp(-0.02*(i+1)). A flight stops
# after 1024 steps or when the index reaches length-1.

SHOT_ENTRIES = 1024


def make_shot():
    out = Out()
    for i in range(SHOT_ENTRIES):
        out.f32(math.exp(-0.02 * (i + 1)))
    return [write_file("shot.bin", out.data())]


# --------------------------------------------------------------------------------------------------
# 5. loading.bin (LoadingScreen constructor, then GameUtils.loadTileData):
#   u8 width, u8 height            animation box, centred on (120,160)
#   arr1 s8 layout                 (x, y) per piece; piece k shows frame (t + k) % frameCount
#   arr1 u8 bit depth, arr1 s16 width, arr1 s16 height   one image
#   arr1 s32 offsets (images + 1), s32-length bytes: IDAT data + CRC
#   u16 frameCount, then per frame jagged bytes {PLTE, tRNS}: the image recoloured
# Drawn every 50 ms over 0x4381C7 without clearing, so the pieces cover their own spots.

LOADING_FRAMES = 6
LOADING_PIECES = 5


def loading_piece():
    c = Canvas(12, 12, CLEAR)      # index 0: clear
    c.disc(5.5, 5.5, 5.9, 0xFF000001)  # index 1: rim (recoloured per frame)
    c.disc(5.5, 5.5, 4.2, 0xFF000002)  # index 2: body
    return c


def make_loading():
    piece = loading_piece()
    w, h, depth, _, _, payload = piece.packed()
    out = Out()
    step = 16
    out.u8(step * (LOADING_PIECES - 1) + w).u8(h)
    layout = []
    for k in range(LOADING_PIECES):
        # piece 0 on the right, so the bright frame travels left to right
        layout += [step * (LOADING_PIECES - 1 - k), 0]
    out.arr1("s8", layout)
    out.arr1("u8", [depth]).arr1("s16", [w]).arr1("s16", [h])
    out.arr1("s32", [0, len(payload)]).arr_s32len(payload)
    out.u16(LOADING_FRAMES)
    for f in range(LOADING_FRAMES):
        glow = max(0.0, 1.0 - f / 3.0)
        body = tuple(int(a + (b - a) * glow) for a, b in zip((0x5A, 0x90, 0xD8), (0xFF, 0xFF, 0xFF)))
        plte = bytes((0x43, 0x81, 0xC7, 0x20, 0x40, 0x80) + body)
        trns = bytes((0,))
        out.jagged("bytes", [plte, trns])
    return [write_file("loading.bin", out.data())]


# --------------------------------------------------------------------------------------------------
# 6. Texts (GameUtils.readStringArray: u16 count, then strings). getText(id) reads texts0.bin for
# ids 0..34 and, for id >= 35, entry id-35 of the file last loaded with loadTexts(n)
# ("texts" + n + ".bin"). '@' is replaced by fillPlaceholder (first one only).

TEXTS0 = [
    "新赛季",        # 0  main menu (no code use): new season
    "继续比赛",      # 1  main menu: play the next match
    "联赛积分榜",    # 2  main menu: league table
    "赛程",          # 3  main menu: fixtures
    "战术",          # 4  tactics: createScene(7) title, pause menu item 1
    "信息",          # 5  createScene(0) title (199x192 info/help panel)
    "球队阵容",      # 6  main menu: squad
    "射手榜",        # 7  main menu: top scorers
    "换人",          # 8  substitutions: pause menu item 0, squad popup title
    "友谊赛",        # 9  main menu: friendly
    "全场结束",      # 10 full time: createScene(6) result panel title, caption with tfin
    "中场休息",      # 11 half time caption
    "训练",          # 12 main menu: training
    "保存",          # 13 main menu: save
    "读取",          # 14 main menu: load
    "视角",          # 15 camera: pause menu item 2
    "斜向",          # 16 camera choice 0 (heading 45)
    "纵向",          # 17 camera choice 2 (heading 0, along the pitch)
    "横向",          # 18 camera choice 1 (heading 90, side on)
    "选项",          # 19 main menu: options
    "帮助",          # 20 main menu: help
    "关于",          # 21 main menu: about
    "退出",          # 22 main menu: exit
    "号码",          # 23 squad column 0: shirt number
    "姓名",          # 24 squad column 1: name
    "位置",          # 25 squad column 2: position
    "体力",          # 26 squad column 3: health
    "防守",          # 27 squad column 4: defense
    "速度",          # 28 squad column 5: speed
    "等级",          # 29 squad column 6: level
    "门将",          # 30 position 0: goalkeeper
    "后卫",          # 31 position 1: defender
    "中场",          # 32 position 2: midfielder
    "前锋",          # 33 position 3: forward
    "(乌龙)",        # 34 suffix of a scorer line for an own goal (Hud.buildLabel)
]

TEXTS_EXTRA = {
    35: "继续比赛",                     # pause menu item 3: resume
    36: "退出比赛",                     # pause menu item 4: quit the match
    43: "黄牌",                         # (Team card banner; see the report: 43/44 reach the
    44: "红牌",                         #  HUD as image ids tta/ttr)
    45: "双方球员入场",                 # intro / second-half line-up caption
    46: "补时",                         # label next to the clock during added time
    68: "比赛中可随时在暂停菜单里更换阵型。",   # script 5, small print
    72: "@ 控球",                       # restart taker / kick-off: @ = player
    73: "@ 主罚点球",                   # penalty taker
    74: "@ 犯规",                       # free kick: @ = the offender
    76: "@ 禁区内犯规",                 # penalty: @ = the offender
    80: "@ 进球！",                     # goal
    81: "@ 乌龙球！",                   # own goal
    82: "界外球",                       # throw-in
    85: "击中门柱！",                   # ball hits a post
    86: "击中横梁！",                   # ball hits the crossbar
    87: "击中门框！",                   # ball hits the corner of post and bar
    89: "欢迎收看本场比赛",             # pre-match intro
    90: "下半场比赛开始",               # second-half intro
    91: "伤停补时",                     # added time, line 1
    92: "@ 分钟",                       # added time, line 2: @ = minutes
    93: "上半场结束",                   # end of the first half (with tf1)
    94: "比赛中止：场上人数不足",       # match abandoned, fewer than 7 players
    95: "换人",                         # substitution in progress
    96: "上场",                         # substitution: player coming on
    97: "下场",                         # substitution: player going off
    # front end (OptionsScene, after loadTexts(1))
    98: "联赛",                         # menu group: league
    99: "球队",                         # menu group: team; club column of the table
    100: "系统",                        # menu group: system
    101: "主菜单",                      # main menu caption
    102: "上轮结果",                    # last round's results
    103: "选择球队",                    # choose your club
    104: "选择对手",                    # choose the opponent
    105: "声音",                        # sound option
    106: "开",                          # on
    107: "关",                          # off
    108: "已保存",                      # career saved
    109: "排名",                        # rank
    110: "积分",                        # points
    111: "场次",                        # played
    112: "胜",                          # won
    113: "平",                          # drawn
    114: "负",                          # lost
    115: "进球",                        # goals for / goals
    116: "失球",                        # goals against
    117: "轮次",                        # round
    118: "对阵",                        # match
    119: "主队",                        # home
    120: "客队",                        # away
    121: "比分",                        # score
    # help, getSpriteData(0): 125 small print, headings 127/133/136, body lines
    125: "按上下键翻页，按返回键退出",
    126: "率领你的球队征战联赛：在菜单中安排阵容和战术，再到球场上亲自指挥比赛。",
    127: "比赛操作",
    128: "方向键：移动你控制的球员。",
    129: "确认键：传球；对方控球时抢断。",
    130: "1、3、7、9键：扑点球时选择扑救方向。",
    131: "软键：打开暂停菜单，可换人、改战术、换视角。",
    132: "比赛间歇时按确认键可跳过动画。",
    133: "定位球",
    134: "角球、任意球和点球分三步：先定方向和高度，再定弧线，最后定力量，每步按确认键。",
    135: "球门球：瞄准后按键选择开球力量。",
    136: "球队管理",
    137: "在阵容表中先后选中两名球员即可交换，门将只能与门将交换；每场最多换三人。",
    138: "联赛积分：胜得3分，平得1分，负得0分。",
    # getSpriteData(3)/(4): 142 or 148, the keypad picture esq1, then 143-147
    142: "比赛按键",
    143: "方向键：移动",
    144: "确认键：传球、射门",
    145: "1/3/7/9：扑救方向",
    146: "软键：暂停菜单",
    147: "*键：跳过动画",
    148: "训练按键",
    # getSpriteData(5): 149, the picture esq2, 68
    149: "阵型",
    # getSpriteData(1)/(2): about page
    163: "关于本游戏",
    164: "经营你的球队，并在球场上亲自指挥每一场比赛。",
    165: "版本 1.0",
    166: "屏幕 240×320",
    167: "图像与音乐为占位资源",
    168: "按返回键退出",
    169: "祝你好运！",
}

# GameScreen.onLoad calls loadTexts(2) (originally setFontSet(2)); the menu is expected to use 1.
# Both files hold the same table of ids 35..max.
EXTRA_TEXT_FILES = ["texts1.bin", "texts2.bin"]


def make_texts():
    if len(TEXTS0) != 35:
        raise ValueError("texts0.bin must hold ids 0..34")
    written = [write_file("texts0.bin", Out().string_array(TEXTS0).data())]
    top = max(TEXTS_EXTRA)
    extra = [TEXTS_EXTRA.get(i, "") for i in range(35, top + 1)]
    data = Out().string_array(extra).data()
    for name in EXTRA_TEXT_FILES:
        written.append(write_file(name, data))
    return written


# --------------------------------------------------------------------------------------------------


def main():
    os.makedirs(OUT_DIR, exist_ok=True)
    written = []
    written += make_images()
    written += make_music()
    written += make_arcsin()
    written += make_shot()
    written += make_loading()
    written += make_texts()
    # The areas' own makers (tools/res_<area>.py), each returning the paths it wrote.
    import res_league
    import res_match
    import res_menu
    written += res_league.make_all()
    written += res_match.make_all()
    written += res_menu.make_all()
    for path in written:
        print("%7d  %s" % (os.path.getsize(path), os.path.relpath(path)))


if __name__ == "__main__":
    main()
