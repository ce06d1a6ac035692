#!/usr/bin/env python3
# res_match.py: the match's sprite, badge and stadium data, into src/main/resources/.
#
#   pl_spr.bin    slot 0, players (SpriteSet): 15 poses x 8 facings, frame = pose * 8 + facing
#                 (the poses Player's animation tables name: see POSES)
#   sj.bin        slot 1 (SpriteSet): a referee figure, 8 facings      } loaded with the players by
#   india.bin     slot 2 (SpriteSet): a marker, 1 frame                } GameScreen.onLoad; nothing in
#   banderin.bin  slot 3 (SpriteSet): a corner flag, 1 frame           } the tree draws them yet
#   ball.bin      slot 7 (SpriteSheet): 11 sizes x 5 spin frames
#   sball.bin     slot 8 (SpriteSheet): the ball's shadow, 11 sizes
#   csbgfxs.bin   GameUtils.loadTileData: HUD arrow, grass and crowd tiles, radar dot
#   lfp_ss.bin    slot 4 (SpriteSheet): small club badges, region = club
#   lfp_ls.bin    slot 5 (SpriteSet): large club badges, frame = palette row = club
#   stadium.bin   Scheduler.build: goal nets (GoalNet), texture slots and frames, meshes
#
# Run: cd tools && python3 -c "import res_match; res_match.make_all()"
# Plain art in flat colours; the output is the same on every run.

import math

from make_resources import Out, write_file, Canvas, idat_payload_with_crc
from res_league import KIT_COLOURS, CLUBS

CLEAR = 0x00000000


def s32(v):
    # ARGB words are written with Out.s32 (a signed int).
    v &= 0xFFFFFFFF
    return v - (1 << 32) if v & 0x80000000 else v


class Indexed(Canvas):
    """A Canvas whose colours are palette indices themselves (for files with their own palettes)."""

    def __init__(self, width, height, background=0):
        Canvas.__init__(self, width, height, background)

    def ink(self, colour):
        return colour

    def bbox(self):
        xs = [i % self.w for i, p in enumerate(self.px) if p]
        ys = [i // self.w for i, p in enumerate(self.px) if p]
        if not xs:
            return 0, 0, 1, 1
        return min(xs), min(ys), max(xs) - min(xs) + 1, max(ys) - min(ys) + 1

    def crop(self, x, y, w, h):
        return [self.px[(y + j) * self.w + x + i] for j in range(h) for i in range(w)]

    def payload(self, depth):
        return idat_payload_with_crc(self.px, self.w, self.h, depth)


def thick(c, x0, y0, x1, y1, width, colour_at):
    """A thick segment as a run of discs; colour_at(t) gives the colour along it (t 0..1)."""
    steps = max(2, int(math.hypot(x1 - x0, y1 - y0) * 2))
    for k in range(steps + 1):
        t = k / float(steps)
        c.disc(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, width / 2.0, colour_at(t))


# --------------------------------------------------------------------------------------------------
# Sprite sets (SpriteSet constructor):
#   arr1 s16 frame -> region, arr1 u8 frame flags (bit 0 mirror x, bit 1 mirror y)
#   u8 columns, u8 rows (the cell), arr1 u8 widths, heights, x offsets, y offsets (per region,
#   inside the cell), arr1 s32 start of each region in the pattern, s32 length + pattern bytes
#   (one palette index per pixel, row by row), jagged s32 palette rows (ARGB, alpha 0 = clear).


def tile_map(frames, columns, rows, regions, table):
    """frames: (region, flags) per frame; regions: (w, h, ox, oy, pixels)."""
    out = Out()
    out.arr1("s16", [f[0] for f in frames])
    out.arr1("bytes", [f[1] for f in frames])
    out.u8(columns).u8(rows)
    out.arr1("bytes", [r[0] for r in regions])
    out.arr1("bytes", [r[1] for r in regions])
    out.arr1("bytes", [r[2] for r in regions])
    out.arr1("bytes", [r[3] for r in regions])
    codes, pattern = [], bytearray()
    for r in regions:
        codes.append(len(pattern))
        pattern += bytes(r[4])
    out.arr1("s32", codes)
    out.arr_s32len(pattern)
    out.jagged("s32", [[s32(v) for v in row] for row in table])
    return out.data()


def region_of(c):
    x, y, w, h = c.bbox()
    return (w, h, x, y, c.crop(x, y, w, h))


# Player palette (a row of 57): 0..18 and 49..56 fixed, 19..48 the six kit fields as five shades each,
# written by TeamInfo.copyRows (field 5 at 19, field 4 at 24, .., field 0 at 44); shade +2 is the
# colour itself, +0/+1 darker, +3/+4 lighter (the scoreboard radar reads +1, colorDistance +2).
SKIN, SKIN_DARK, HAIR, BOOT, WHITE_I, OUTLINE = 2, 3, 5, 6, 7, 1
BASE_PALETTE = [CLEAR, 0xFF141414, 0xFFE8B888, 0xFFC08860, 0xFF905030, 0xFF3A2414, 0xFF1C1C1C,
                0xFFF8F8F8] + [0xFF808080] * 11


def field(f, shade=2):
    return 19 + (5 - f) * 5 + shade


SOCKS, SHORTS, SHIRT, SHIRT2, TRIM, CUFF = [field(f) for f in range(6)]


def shades(rgb):
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    out = []
    for k in (0.55, 0.78, 1.0):
        out.append(0xFF000000 | int(r * k) << 16 | int(g * k) << 8 | int(b * k))
    for k in (0.25, 0.5):
        out.append(0xFF000000 | int(r + (255 - r) * k) << 16 | int(g + (255 - g) * k) << 8
                   | int(b + (255 - b) * k))
    return out


def kit_row(codes):
    """A player palette row wearing the kit of six colour numbers (fields 0..5)."""
    row = list(BASE_PALETTE)
    for f in range(5, -1, -1):
        row += shades(KIT_COLOURS[codes[f]])
    return row + [CLEAR] * (57 - len(row))


def kit_table():
    """Row 0 of pl_spr.bin: Player.palette, the kit colours at 57 + 5c (TeamInfo.offsetOf)."""
    row = kit_row([0] * 6)
    for colour in KIT_COLOURS:
        row += shades(colour)
    return row


def fields_of(word):
    return [(word >> (5 * f)) & 31 for f in range(6)]


# Poses in body space, facing +fwd: joints (fwd, right, up) in sprite pixels (3 world units each;
# the feet stand at up = 0, the head tops out near 60).
def body(hip=(0, 0, 27), neck=(0, 0, 46), head=(0, 0, 54), knees=None, feet=None, hands=None, ball=None):
    knees = knees or ((1, 4, 14), (-1, -4, 14))
    feet = feet or ((1, 4, 1), (-1, -4, 1))
    hands = hands or ((2, 9, 27), (-2, -9, 27))
    return {"hip": hip, "neck": neck, "head": head, "knees": knees, "feet": feet, "hands": hands,
            "ball": ball}


POSES = [
    # 0 stand
    body(),
    # 1 run, left leg forward
    body(neck=(3, 0, 46), head=(4, 0, 54), knees=((-4, 4, 12), (7, -4, 15)),
         feet=((-10, 4, 6), (9, -4, 3)), hands=((8, 9, 34), (-7, -9, 31))),
    # 2 run, right leg forward
    body(neck=(3, 0, 46), head=(4, 0, 54), knees=((7, 4, 15), (-4, -4, 12)),
         feet=((9, 4, 3), (-10, -4, 6)), hands=((-7, 9, 31), (8, -9, 34))),
    # 3 kick: right leg swung forward, arms out
    body(neck=(-3, 0, 46), head=(-4, 0, 54), knees=((9, 4, 22), (0, -4, 14)),
         feet=((19, 4, 19), (0, -4, 1)), hands=((-4, 15, 36), (4, -15, 36))),
    # 4 slide tackle
    body(hip=(0, 0, 7), neck=(-14, 0, 20), head=(-18, 0, 27), knees=((10, 4, 6), (8, -4, 5)),
         feet=((21, 4, 2), (17, -4, 2)), hands=((-6, 9, 16), (-17, -9, 3))),
    # 5 lying on the back
    body(hip=(0, 0, 4), neck=(-19, 0, 5), head=(-27, 0, 6), knees=((10, 4, 5), (10, -4, 3)),
         feet=((20, 4, 3), (20, -4, 2)), hands=((-18, 10, 9), (-21, -10, 2))),
    # 6 both arms raised
    body(hands=((0, 9, 62), (0, -9, 62))),
    # 7 head down, hands on the hips
    body(neck=(1, 0, 45), head=(4, 0, 51), hands=((-2, 10, 29), (-2, -10, 29))),
    # 8 keeper crouched ready, hands in front
    body(hip=(-1, 0, 22), neck=(3, 0, 41), head=(4, 0, 49), knees=((6, 4, 12), (5, -4, 12)),
         feet=((1, 4, 1), (0, -4, 1)), hands=((10, 6, 28), (10, -6, 28))),
    # 9 keeper holding the ball at the chest
    body(hands=((6, 3, 37), (6, -3, 37)), ball=(8, 0, 38)),
    # 10 keeper diving to his own left
    body(hip=(0, -4, 24), neck=(0, -20, 30), head=(0, -27, 33), knees=((0, 8, 21), (0, 6, 18)),
         feet=((0, 19, 18), (0, 17, 13)), hands=((0, -34, 37), (0, -33, 31))),
    # 11 keeper diving to his own right: pose 10 mirrored (no regions of its own)
    None,
    # 12 waving, the right arm raised
    body(hands=((0, 10, 62), (-2, -9, 27))),
    # 13 keeper low dive to his own left, just above the ground
    body(hip=(0, -4, 7), neck=(0, -20, 10), head=(0, -27, 11), knees=((0, 8, 6), (0, 6, 4)),
         feet=((0, 19, 4), (0, 17, 2)), hands=((0, -34, 13), (0, -33, 8))),
    # 14 keeper low dive to his own right: pose 13 mirrored
    None,
]

# Facings drawn; the others are mirrors: facing f shows as facing (4 - f) % 8 mirrored.
DRAWN_FACINGS = (0, 1, 2, 5, 6)
ASYMMETRIC = (10, 13)


def draw_player(pose, facing):
    """One facing of a pose on a 64 x 64 cell, feet at the bottom centre. facing = ProjectedSprite
    sides: 0 heading to the screen's right, 2 away from the camera, 4 left, 6 toward it."""
    c = Indexed(64, 64)
    phi = math.radians(facing * 45)

    def screen(p):
        fwd, right, up = p
        x = fwd * math.cos(phi) + right * math.sin(phi)
        depth = -fwd * math.sin(phi) - right * math.cos(phi)   # + toward the camera
        return 32 + x, 63 - up, depth

    parts = []
    hip, neck = pose["hip"], pose["neck"]
    hx, hy, hd = screen(hip)
    nx, ny, nd = screen(neck)
    for i in range(2):
        lateral = 1 - 2 * i                   # 0 the right limbs, 1 the left ones
        jx, jy, jd = screen((hip[0], hip[1] + 4 * lateral, hip[2]))
        kx, ky, kd = screen(pose["knees"][i])
        fx, fy, fd = screen(pose["feet"][i])
        shade = i                             # the left side one shade darker

        def leg(c, jx=jx, jy=jy, kx=kx, ky=ky, fx=fx, fy=fy, shade=shade):
            thick(c, jx, jy, kx, ky, 6, lambda t: SHORTS - shade if t < 0.55 else SKIN)
            thick(c, kx, ky, fx, fy, 5, lambda t: SKIN if t < 0.3 else (SOCKS - shade if t < 0.85 else BOOT))
        parts.append(((kd + fd) / 2.0, leg))
        sx, sy, sd = screen((neck[0], neck[1] + 6 * lateral, neck[2] - 2))
        ax, ay, ad = screen(pose["hands"][i])

        def arm(c, ax=ax, ay=ay, sx=sx, sy=sy, shade=shade):
            thick(c, sx, sy, ax, ay, 4, lambda t: SHIRT2 - shade if t < 0.4 else (CUFF if t < 0.48 else SKIN))
        parts.append(((sd + ad) / 2.0, arm))

    side = abs(math.cos(phi))
    width = 16 - 6 * side

    def torso(c):
        thick(c, hx, hy, nx, ny, width, lambda t: SHORTS if t < 0.1 else SHIRT)
        c.disc(nx, ny, 2, TRIM)
    parts.append(((hd + nd) / 2.0, torso))
    ex, ey, ed = screen(pose["head"])
    toward = math.sin(phi) < -0.1           # facings 5, 6, 7 show the face

    def head(c):
        c.disc(ex, ey, 6, HAIR)
        if toward:
            c.disc(ex, ey + 1.5, 5, SKIN)
        elif side > 0.9:
            c.disc(ex + 2 * math.cos(phi), ey + 1.5, 4, SKIN)
    parts.append((ed + 0.5, head))
    if pose["ball"]:
        bx, by, bd = screen(pose["ball"])

        def ball(c):
            c.disc(bx, by, 4, OUTLINE)
            c.disc(bx, by, 3, WHITE_I)
        parts.append((bd + 0.5, ball))
    for _, draw in sorted(parts, key=lambda p: p[0]):
        draw(c)
    return c


def player_set(poses, palette_rows):
    """Frames pose * 8 + facing. Facings 3, 4 and 7 of a left-right symmetric pose are mirrors of
    1, 0 and 5; an asymmetric pose (in ASYMMETRIC) is drawn in all eight, and a None pose is the
    one before it mirrored (facing f from facing (4 - f) % 8)."""
    regions, where = [], {}
    for p, pose in enumerate(poses):
        if pose is None:
            continue
        for f in (range(8) if p in ASYMMETRIC else DRAWN_FACINGS):
            where[(p, f)] = len(regions)
            regions.append(region_of(draw_player(pose, f)))
    frames = []
    for p, pose in enumerate(poses):
        for f in range(8):
            if (p, f) in where:
                frames.append((where[(p, f)], 0))
            else:
                src = p - 1 if pose is None else p
                frames.append((where[(src, (4 - f) % 8)], 1))
    return tile_map(frames, 64, 64, regions, palette_rows)


def make_players():
    home, away = fields_of(CLUBS[0][4]), fields_of(CLUBS[1][4])
    keeper = [8, 1, 8, 8, 1, 1]
    # rows 1..4 = side * 2 + (keeper 0, outfield 1) + 1 (Player.applyColorScheme rewrites them)
    table = [kit_table(), kit_row(keeper), kit_row(home), kit_row(keeper), kit_row(away)]
    return write_file("pl_spr.bin", player_set(POSES, table))


def make_others():
    written = []
    referee = kit_row([1, 1, 1, 1, 0, 1])
    written.append(write_file("sj.bin", player_set(POSES[:1], [referee])))
    marker = Indexed(16, 12)
    marker.polygon([(0, 0), (16, 0), (8, 12)], 1)
    written.append(write_file("india.bin", tile_map([(0, 0)], 16, 12, [region_of(marker)],
                                                    [[CLEAR, 0xFFFFE040]])))
    flag = Indexed(24, 64)
    flag.rect(2, 4, 2, 60, 1)
    flag.polygon([(4, 4), (20, 8), (4, 14)], 2)
    written.append(write_file("banderin.bin", tile_map([(0, 0)], 24, 64, [region_of(flag)],
                                                       [[CLEAR, 0xFFE0E0E0, 0xFFF0D020]])))
    return written


# --------------------------------------------------------------------------------------------------
# Sprite sheets (SpriteSheet constructor), palette mode 3 with one palette:
#   arr1 s16 frame -> region, arr1 u8 frame flags, u8 cell width, u8 cell height, s8 bit depth,
#   s8 colour type 3, u16 palette count 1, jagged {PLTE, tRNS}, arr1 s16 page widths, arr1 s16
#   page heights, arr1 s32 page offsets (pages + 1), s32 length + pages (IDAT data + CRC each),
#   per region: arr1 u8 page, width, height, x offset, y offset (inside the cell), arr1 s16 x, y.


def sprite_sheet(frames, cell_w, cell_h, page, regions):
    """page: a Canvas holding every region; regions: (x, y, w, h, ox, oy)."""
    w, h, depth, plte, trns, payload = page.packed()
    out = Out()
    out.arr1("s16", [f[0] for f in frames])
    out.arr1("bytes", [f[1] for f in frames])
    out.u8(cell_w).u8(cell_h).s8(depth).s8(3)
    out.u16(1).jagged("bytes", [plte, trns or b""])
    out.arr1("s16", [w]).arr1("s16", [h]).arr1("s32", [0, len(payload)]).arr_s32len(payload)
    out.arr1("bytes", [0] * len(regions))
    for k in (2, 3, 4, 5):
        out.arr1("bytes", [r[k] for r in regions])
    out.arr1("s16", [r[0] for r in regions]).arr1("s16", [r[1] for r in regions])
    return out.data()


def ball_size(k):
    # Sprite picks size k from 3 * S / -depth in elevenths; a 22-unit ball is then 2k/3 pixels wide.
    return max(1, int(round((k + 0.5) * 2 / 3.0)))


def make_ball():
    page = Canvas(11 * 5 * 8, 8, CLEAR)
    regions, frames = [], []
    for k in range(11):
        d = ball_size(k)
        for spin in range(5):
            x0 = (k * 5 + spin) * 8
            page.disc(x0 + d / 2.0 - 0.5, d / 2.0 - 0.5, d / 2.0 + 0.2, 0xFFF8F8F8)
            if d >= 4:
                a = spin * 2 * math.pi / 5
                r = d / 4.0
                page.disc(x0 + d / 2.0 - 0.5 + r * math.cos(a), d / 2.0 - 0.5 + r * math.sin(a),
                          max(0.7, d / 7.0), 0xFF202020)
            regions.append((x0, 0, d, d, (8 - d) // 2, (8 - d) // 2))
            frames.append((len(regions) - 1, 0))
    written = [write_file("ball.bin", sprite_sheet(frames, 8, 8, page, regions))]
    shadow = Canvas(11 * 8, 8, CLEAR)
    regions = []
    for k in range(11):
        w = ball_size(k)
        h = max(1, (w + 1) // 2)
        shadow.rect(k * 8, 0, w, h, 0x60000000)
        regions.append((k * 8, 0, w, h, (8 - w) // 2, (8 - h) // 2))
    frames = [(k, 0) for k in range(11)]
    written.append(write_file("sball.bin", sprite_sheet(frames, 8, 8, shadow, regions)))
    return written


def badge(c, x0, colours, design):
    """A 20 x 22 shield at x0 (+1, +1) in a 22 x 24 cell; colours = (outline, primary, secondary)."""
    outline, primary, secondary = colours
    shape = [(x0 + 1, 1), (x0 + 21, 1), (x0 + 21, 13), (x0 + 11, 23), (x0 + 1, 13)]
    c.polygon(shape, outline)
    inner = [(x0 + 3, 3), (x0 + 19, 3), (x0 + 19, 12), (x0 + 11, 20), (x0 + 3, 12)]
    c.polygon(inner, primary)
    if design == 1:
        for sx in (6, 12):
            c.rect(x0 + sx, 3, 3, 16, secondary)
    elif design == 2:
        c.rect(x0 + 3, 8, 17, 4, secondary)
    elif design == 3:
        c.polygon([(x0 + 3, 3), (x0 + 9, 3), (x0 + 19, 13), (x0 + 16, 16)], secondary)


def club_colours(i):
    home = fields_of(CLUBS[i][4])
    return 0xFF000000 | KIT_COLOURS[home[2]], 0xFF000000 | KIT_COLOURS[home[4]]


def make_badges():
    n = len(CLUBS)
    page = Canvas(22 * n, 24, CLEAR)
    regions = []
    for i in range(n):
        primary, secondary = club_colours(i)
        badge(page, i * 22, (0xFF181818, primary, secondary), i % 4)
        regions.append((i * 22, 0, 22, 24, 0, 0))
    frames = [(i, 0) for i in range(n)]
    written = [write_file("lfp_ss.bin", sprite_sheet(frames, 22, 24, page, regions))]
    # Large badges: four shield designs in palette indices 1 outline, 2 primary, 3 secondary;
    # frame = club (design club % 4), palette row = club.
    regions = []
    for design in range(4):
        c = Indexed(48, 56)
        shape = [(0, 0), (47, 0), (47, 30), (24, 55), (0, 30)]
        c.polygon(shape, 1)
        c.polygon([(4, 4), (43, 4), (43, 28), (24, 50), (4, 28)], 2)
        if design == 1:
            for sx in (13, 26):
                c.rect(sx, 4, 8, 44, 3)
            c.polygon([(0, 30), (4, 28), (24, 50), (24, 55)], 1)
            c.polygon([(47, 30), (43, 28), (24, 50), (24, 55)], 1)
        elif design == 2:
            c.rect(4, 16, 40, 10, 3)
        elif design == 3:
            c.polygon([(4, 4), (18, 4), (43, 24), (37, 33)], 3)
        regions.append((48, 56, 0, 0, c.px))
    frames = [(i % 4, 0) for i in range(n)]
    table = [[CLEAR, 0xFF181818, club_colours(i)[0], club_colours(i)[1]] for i in range(n)]
    written.append(write_file("lfp_ls.bin", tile_map(frames, 48, 56, regions, table)))
    return written


# --------------------------------------------------------------------------------------------------
# csbgfxs.bin (GameUtils.loadTileData): arr1 u8 bit depths, arr1 s16 widths, arr1 s16 heights,
# arr1 s32 offsets (images + 1), s32 length + images (IDAT data + CRC), u16 palette count, then
# jagged {PLTE[, tRNS]} per palette. Images are colour type 3 in palette indices:
#   0  arrow 10 x 12 (0 clear, 1 outline, 2 fill): Hud's two substitution arrows with
#      palettes 0 (green) and 1 (red), the second turned 180 degrees
#   1  grass tiles 32 x 16, two 16 x 16 tiles (0 light, 1 dark): stadium frame 0, palette in stadium.bin
#   2  crowd tile 16 x 16 (0 stand, 1..3 crowd): stadium frame 2, palette in stadium.bin
#   3  radar dot 5 x 5 (0 clear, 1 outline, 2 team colour): Hud copies palette 6 and
#      writes the team colour into entry 2


def rgb_bytes(colours):
    out = bytearray()
    for c in colours:
        out += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
    return bytes(out)


def make_csbgfxs():
    arrow = Indexed(10, 12)
    arrow.polygon([(5, 0), (10, 6), (7, 6), (7, 12), (3, 12), (3, 6), (0, 6)], 1)
    arrow.polygon([(5, 1.5), (8.5, 5.5), (6, 5.5), (6, 11), (4, 11), (4, 5.5), (1.5, 5.5)], 2)
    grass = Indexed(32, 16)
    grass.rect(16, 0, 16, 16, 1)
    for y in range(0, 16, 4):
        for x in range(y % 8, 32, 8):
            grass.set(x, y, 2)
    crowd = Indexed(16, 16)
    for y in range(1, 16, 4):
        for x in range((y // 4) % 2 * 2, 16, 4):
            crowd.rect(x, y, 2, 2, 1 + (x + y) % 3)
    dot = Indexed(5, 5)
    dot.disc(2, 2, 2.3, 1)
    dot.disc(2, 2, 1.3, 2)
    images = [(arrow, 2), (grass, 2), (crowd, 2), (dot, 2)]
    payloads = [img.payload(d) for img, d in images]
    offsets = [0]
    for p in payloads:
        offsets.append(offsets[-1] + len(p))
    out = Out()
    out.arr1("bytes", [d for _, d in images])
    out.arr1("s16", [img.w for img, _ in images]).arr1("s16", [img.h for img, _ in images])
    out.arr1("s32", offsets).arr_s32len(b"".join(payloads))
    clear = bytes([0])
    arrows = [[rgb_bytes([0, 0x102010, 0x30D040]), clear], [rgb_bytes([0, 0x201010, 0xE03030]), clear]]
    # palettes 2..5 are not used by the match; palette 6 is the radar dot's
    palettes = arrows + [arrows[0]] * 4 + [[rgb_bytes([0, 0x101010, 0xFFFFFF])]]
    out.u16(len(palettes))
    for rows in palettes:
        out.jagged("bytes", rows)
    return [write_file("csbgfxs.bin", out.data())]


# --------------------------------------------------------------------------------------------------
# stadium.bin (Scheduler.build). Units are centimetres: pitch x -2516..2516 (touchlines),
# z -4016..4016 (goal lines), y up. Goal 732 wide (x +-366) and 244 high; nets back at z +-4260.
#   jagged s32 GoalNet.jointTable, jagged s32 GoalNet.limbTable
#   2 x net (side 0 at -z, side 1 at +z): jagged s16 x 4: plain faces (triangle strips, xyz),
#       the 4 net panels (4 corners each), dark faces, lines (2 vertices)
#   u8 slots; per slot u8 kind (0 TextureSlot, 1 TextureBuilder + u16 w, u16 h), s8 frame
#   u8 sources; per source u8 type: 0 ImageCache: arr1 s32 image per frame (-1 none);
#       1 ImageFrames: arr1 s32 csbgfxs image per frame, u16 n + n x jagged palette {PLTE[, tRNS]};
#       2 TileMap: arr1 u8 map (s8 layers; per layer s8 type, s8 rows, s8 cols, tiles),
#         u8 tile size, s8 image of the negative tiles (-1 none)
#   jagged u8 frame table: per frame the sources it runs through
#   u8 meshes (drawn in order, so farthest first); per mesh arr1 s16 xyz, arr1 s16 uv,
#       arr1 s32 strip lengths, s32 flags, u8 slot

# The net panels, corners in Segment order (edge 0-1 and edge 2-3 get stepsA lines, 0-2 and 1-3
# stepsB). Panel 0 is the back: its corners are the four joints (0 top +x, 1 top -x, 2 bottom +x,
# 3 bottom -x), matching GoalNet.startReaction's joint choice.
GOAL_Z, BACK_Z = 4016, 4260
NET_PANELS = [
    [(366, 244, BACK_Z), (-366, 244, BACK_Z), (366, 0, BACK_Z), (-366, 0, BACK_Z)],    # back
    [(366, 244, GOAL_Z), (366, 244, BACK_Z), (366, 0, GOAL_Z), (366, 0, BACK_Z)],      # side +x
    [(-366, 244, GOAL_Z), (-366, 244, BACK_Z), (-366, 0, GOAL_Z), (-366, 0, BACK_Z)],  # side -x
    [(366, 244, GOAL_Z), (-366, 244, GOAL_Z), (366, 244, BACK_Z), (-366, 244, BACK_Z)],  # roof
]
# Per joint: (panel, corner) pairs it moves.
LIMB_TABLE = [[0, 0, 1, 1, 3, 2], [0, 1, 2, 1, 3, 3], [0, 2, 1, 3], [0, 3, 2, 3]]
# Per hit joint j: [0], [1] the joints across (x mirrored yaw), [2] the one above/below (same yaw),
# [3], [4] the joints at the other height (pitch mirrored), [5] the one across (same pitch).
JOINT_TABLE = [[j ^ 1, j ^ 3, j ^ 2, j ^ 2, j ^ 3, j ^ 1] for j in range(4)]

POSTS = [
    [(366, 0, GOAL_Z), (378, 0, GOAL_Z), (366, 256, GOAL_Z), (378, 256, GOAL_Z)],
    [(-378, 0, GOAL_Z), (-366, 0, GOAL_Z), (-378, 256, GOAL_Z), (-366, 256, GOAL_Z)],
    [(-378, 244, GOAL_Z), (-378, 256, GOAL_Z), (378, 244, GOAL_Z), (378, 256, GOAL_Z)],
]
GROUND_BARS = [
    [(-366, 0, BACK_Z + 2), (366, 0, BACK_Z + 2), (-366, 0, BACK_Z + 8), (366, 0, BACK_Z + 8)],
    [(363, 0, GOAL_Z + 4), (369, 0, GOAL_Z + 4), (363, 0, BACK_Z - 4), (369, 0, BACK_Z - 4)],
    [(-369, 0, GOAL_Z + 4), (-363, 0, GOAL_Z + 4), (-369, 0, BACK_Z - 4), (-363, 0, BACK_Z - 4)],
]
GOAL_LINE = [[(-366, 0, GOAL_Z), (366, 0, GOAL_Z)]]


def flat(points, side):
    sign = -1 if side == 0 else 1
    out = []
    for x, y, z in points:
        out += [x, y, z * sign]
    return out


def quad(x0, z0, x1, z1, y=0):
    """A horizontal rectangle as a 4-vertex strip."""
    return [(x0, y, z0), (x1, y, z0), (x0, y, z1), (x1, y, z1)]


def pitch_lines():
    w = 6    # half the line width
    lines = [quad(-2516 - w, -4016 - w, -2516 + w, 4016 + w), quad(2516 - w, -4016 - w, 2516 + w, 4016 + w),
             quad(-2516, -4016 - w, 2516, -4016 + w), quad(-2516, 4016 - w, 2516, 4016 + w),
             quad(-2516, -w, 2516, w), quad(-15, 2901, 15, 2931), quad(-15, -2931, 15, -2901)]
    for sign in (-1, 1):
        for half_w, depth in ((1540, 1250), (700, 450)):
            z0, z1 = sign * 4016, sign * (4016 - depth)
            lines.append(quad(-half_w - w, min(z0, z1), -half_w + w, max(z0, z1)))
            lines.append(quad(half_w - w, min(z0, z1), half_w + w, max(z0, z1)))
            lines.append(quad(-half_w, z1 - w, half_w, z1 + w))
    ring = []
    for k in range(25):
        a = 2 * math.pi * k / 24
        for r in (915 - w, 915 + w):
            ring.append((int(round(r * math.cos(a))), 0, int(round(r * math.sin(a)))))
    return lines + [ring]


def mesh(out, points, uv, flags, slot):
    out.arr1("s16", [v for p in points for v in p])
    out.arr1("s16", [v for t in uv for v in t])
    out.arr1("s32", [len(points)])
    out.s32(flags).u8(slot)


def make_stadium():
    out = Out()
    out.jagged("s32", JOINT_TABLE)
    out.jagged("s32", LIMB_TABLE)
    for side in range(2):
        out.jagged("s16", [flat(p, side) for p in POSTS])
        out.jagged("s16", [flat(p, side) for p in NET_PANELS])
        out.jagged("s16", [flat(p, side) for p in GROUND_BARS])
        out.jagged("s16", [flat(p, side) for p in GOAL_LINE])
    # texture slots 0 grass, 1 lines, 2 stands, each built from the frame of the same number
    out.u8(3)
    for i in range(3):
        out.u8(0).s8(i)
    # frame sources: 0 images (frame 1 = tel), 1 csbgfxs tiles, 2 tile maps
    out.u8(3)
    out.u8(0).arr1("s32", [-1, 15, -1])
    out.u8(1).arr1("s32", [1, 0, 2])
    out.u16(3)
    out.jagged("bytes", [rgb_bytes([0x2E8B3A, 0x36994A, 0x2A7F35])])
    out.u16(0)
    out.jagged("bytes", [rgb_bytes([0x505860, 0xC04040, 0xE0E0E0, 0x4060C0])])
    tiles = bytearray([3])
    tiles += bytes([0, 4, 4]) + bytes([0, 0, 0, 0, 1, 1, 1, 1] * 2)     # frame 0: grass stripes
    tiles += bytes([0, 1, 1, 0])                                        # frame 1: unused
    tiles += bytes([1, 2, 4]) + bytes([0] * 8)                          # frame 2: crowd, mirrored
    out.u8(2).arr1("bytes", tiles).u8(16).s8(-1)
    out.jagged("bytes", [[1, 2], [0], [1, 2]])
    # meshes: ground, lines, stands (perspective-corrected, no culling, linear filter)
    flags = (3 << 8) | 1
    meshes = []
    meshes.append((quad(-9000, -10500, 9000, 10500), [(0, 0), (4, 0), (0, 10), (4, 10)], 0))
    for line in pitch_lines():
        meshes.append((line, [(0, 0)] * len(line), 1))
    for sx, sz in ((1, 0), (-1, 0), (0, 1), (0, -1)):
        if sx:
            x0, x1 = sx * 7500, sx * 9000
            pts = [(x0, 0, -9000), (x0, 0, 9000), (x1, 2500, -9000), (x1, 2500, 9000)]
        else:
            z0, z1 = sz * 9000, sz * 10500
            pts = [(-7500, 0, z0), (7500, 0, z0), (-9000, 2500, z1), (9000, 2500, z1)]
        meshes.append((pts, [(0, 0), (8, 0), (0, 2), (8, 2)], 2))
    out.u8(len(meshes))
    for pts, uv, slot in meshes:
        mesh(out, pts, uv, flags, slot)
    return [write_file("stadium.bin", out.data())]


def make_all():
    written = [make_players()]
    written += make_others()
    written += make_ball()
    written += make_badges()
    written += make_csbgfxs()
    written += make_stadium()
    return written


if __name__ == "__main__":
    for path in make_all():
        print(path)
