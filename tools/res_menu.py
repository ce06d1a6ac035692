#!/usr/bin/env python3
# res_menu.py: the front end's own files (screen 2, OptionsScene).
#
#   menu.bin       menu backdrop, read by ManagerScreen.drawLoadedSprites after init("menu"):
#                  s8 bit depth, s8 colour type (3), u8 strip count, u16 width, u16 strip height,
#                  u16 last strip height, jagged {PLTE, tRNS}, then per strip arr1 of IDAT data + CRC
#   menuicons.bin  the main menu's tiles, a SpriteSet (sprite set, see SPRITESET-NAMES) loaded into
#                  slot 6; BoardScreen draws tile t as frame t with palette row t, so there is one
#                  frame, one region and one palette row per menu node, in the pre-order of the tree
#                  OptionsScene builds (MENU_ICONS below)
#
# Run: cd tools && python3 -c "import res_menu; res_menu.make_all()"

import math

from make_resources import Out, write_file, Canvas, idat_payload_with_crc, CLEAR, WHITE

ICON = 40


def make_backdrop():
    c = Canvas(240, 320, 0xFF10243A)
    for y in range(320):
        # a dark blue fading to green towards the foot of the screen, in 16-pixel bands
        band = y // 16
        c.rect(0, y, 240, 1, 0xFF000000 | ((16 + band) << 16) | ((36 + band * 4) << 8) | (58 - band))
    green = 0xFF2E6A3A
    c.frame(8, 200, 224, 110, green, 2)
    c.rect(8, 254, 224, 2, green)
    c.ring(119.5, 255, 22, green)
    c.frame(72, 200, 96, 26, green, 2)
    c.frame(72, 284, 96, 26, green, 2)
    plte, trns = c.palette_bytes()
    depth = c.depth()
    strip = 80
    out = Out().s8(depth).s8(3).u8(320 // strip).u16(240).u16(strip).u16(strip)
    out.jagged("bytes", [plte, trns or b""])
    for top in range(0, 320, strip):
        out.arr1("bytes", idat_payload_with_crc(c.px[top * 240:(top + strip) * 240], 240, strip, depth))
    return write_file("menu.bin", out.data())


def glyph(c, name, ink):
    m = ICON // 2
    if name == "new":            # a star
        pts = []
        for i in range(10):
            r = 13 if i % 2 == 0 else 6
            a = math.pi / 2 + i * math.pi / 5
            pts.append((m + r * math.cos(a), m - r * math.sin(a)))
        c.polygon(pts, ink)
    elif name == "league":       # a cup
        c.polygon([(10, 9), (30, 9), (26, 22), (14, 22)], ink)
        c.rect(18, 22, 4, 6, ink)
        c.rect(13, 28, 14, 3, ink)
    elif name == "play":         # a ball
        c.disc(m, m, 12, ink)
        c.disc(m, m, 4, 0xFF202020)
    elif name == "table":        # rows of a table
        for y in (10, 16, 22, 28):
            c.rect(9, y, 22, 3, ink)
    elif name == "fixtures":     # a calendar
        c.frame(9, 10, 22, 20, ink, 2)
        c.rect(9, 10, 22, 5, ink)
        for x in (14, 20, 26):
            c.rect(x - 1, 19, 3, 3, ink)
    elif name == "results":      # a score board
        c.frame(7, 12, 26, 16, ink, 2)
        c.rect(12, 17, 5, 6, ink)
        c.rect(23, 17, 5, 6, ink)
        c.rect(19, 18, 2, 4, ink)
    elif name == "scorers":      # a ball in a goal
        c.frame(7, 10, 26, 16, ink, 2)
        c.disc(m, 29, 4, ink)
    elif name in ("team", "squad", "friendly"):   # shirts
        shirts = {"team": [(m, 1.0)], "squad": [(13, 0.6), (27, 0.6)], "friendly": [(13, 0.6), (27, 0.6)]}[name]
        for k, (cx, s) in enumerate(shirts):
            tone = ink if name != "friendly" or k == 0 else 0xFFFFD040
            w = 11 * s
            c.polygon([(cx - w, 12), (cx - w * 0.4, 9), (cx + w * 0.4, 9), (cx + w, 12), (cx + w * 1.3, 17),
                       (cx + w * 0.7, 18), (cx + w * 0.7, 30), (cx - w * 0.7, 30), (cx - w * 0.7, 18),
                       (cx - w * 1.3, 17)], tone)
    elif name == "tactics":      # a pitch with markers
        c.frame(10, 8, 20, 24, ink, 1)
        c.rect(10, 20, 20, 1, ink)
        for x, y in ((20, 11), (14, 16), (26, 16), (16, 25), (24, 25)):
            c.rect(x - 1, y - 1, 3, 3, ink)
    elif name == "training":     # a cone
        c.polygon([(m, 8), (28, 30), (12, 30)], ink)
        c.rect(9, 30, 22, 3, ink)
    elif name == "system":       # a gear
        for dx, dy in ((0, -11), (0, 11), (-11, 0), (11, 0), (-8, -8), (8, 8), (-8, 8), (8, -8)):
            c.disc(m + dx, m + dy, 3, ink)
        c.disc(m, m, 10, ink)
        c.disc(m, m, 4, 0xFF202020)
    elif name == "save":         # a disk
        c.rect(10, 9, 20, 22, ink)
        c.rect(14, 9, 12, 7, 0xFF202020)
        c.rect(13, 22, 14, 7, 0xFF202020)
    elif name == "load":         # an arrow out of a tray
        c.rect(9, 26, 22, 4, ink)
        c.polygon([(m, 8), (29, 18), (11, 18)], ink)
        c.rect(17, 18, 6, 7, ink)
    elif name == "options":      # two sliders
        c.rect(9, 14, 22, 2, ink)
        c.rect(9, 25, 22, 2, ink)
        c.rect(13, 11, 5, 8, ink)
        c.rect(23, 22, 5, 8, ink)
    elif name == "help":         # a question mark
        for y in range(7, 24):
            for x in range(12, 29):
                r = math.hypot(x - m, y - 15)
                if 4.5 <= r <= 7.5 and (y < 15 or x > m):
                    c.set(x, y, ink)
        c.rect(19, 21, 3, 5, ink)
        c.disc(m, 30, 2, ink)
    elif name == "about":        # an i
        c.disc(m, 11, 2.5, ink)
        c.rect(18, 16, 5, 15, ink)
    elif name == "exit":         # a cross
        for d in range(-9, 10):
            c.rect(m + d - 2, m + d - 2, 4, 4, ink)
            c.rect(m + d - 2, m - d - 2, 4, 4, ink)


# Menu nodes in pre-order (OptionsScene.menuTree): glyph and face colour of each tile.
MENU_ICONS = [
    ("new", 0xFFD04030),
    ("league", 0xFF2A70C0), ("play", 0xFF2A70C0), ("table", 0xFF2A70C0), ("fixtures", 0xFF2A70C0),
    ("results", 0xFF2A70C0), ("scorers", 0xFF2A70C0),
    ("team", 0xFF2E9A48), ("squad", 0xFF2E9A48), ("tactics", 0xFF2E9A48),
    ("friendly", 0xFFC08020), ("training", 0xFF8A50B0),
    ("system", 0xFF607080), ("save", 0xFF607080), ("load", 0xFF607080), ("options", 0xFF607080),
    ("help", 0xFF607080), ("about", 0xFF607080), ("exit", 0xFF607080),
]


def make_icons():
    canvases = []
    for name, face in MENU_ICONS:
        c = Canvas(ICON, ICON, CLEAR)
        c.round_rect(0, 0, ICON, ICON, 8, 0xFF101820)
        c.round_rect(2, 2, ICON - 4, ICON - 4, 7, face)
        glyph(c, name, WHITE)
        canvases.append(c)
    # one palette shared by every tile: each canvas's colours remapped into it
    colours = []
    pattern = bytearray()
    codes = []
    for c in canvases:
        remap = []
        for colour in c.colours:
            colour = colour if colour != 0 else CLEAR
            if colour not in colours:
                colours.append(colour)
            remap.append(colours.index(colour))
        codes.append(len(pattern))
        pattern += bytes(remap[i] for i in c.px)
    n = len(canvases)
    out = Out()
    out.arr1("s16", list(range(n))).arr1("bytes", [0] * n)           # frame -> region, no mirroring
    out.u8(ICON).u8(ICON)
    for values in ([ICON] * n, [ICON] * n, [0] * n, [0] * n):        # widths, heights, offsets
        out.arr1("bytes", values)
    out.arr1("s32", codes).arr_s32len(pattern)
    out.u16(n)
    for _ in range(n):                                                # palette row t for tile t
        out.arr1("s32", [v - (1 << 32) if v >= 1 << 31 else v for v in colours])
    return write_file("menuicons.bin", out.data())


def make_all():
    return [make_backdrop(), make_icons()]


if __name__ == "__main__":
    for path in make_all():
        print(path)
