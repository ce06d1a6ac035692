#!/usr/bin/env python3
# res_league.py: the league data of the career, into src/main/resources/.
#
#   lfp_clubs.bin   the clubs and their squads (GameState.setEntry, TeamInfo and PlayerRecord ctors),
#                   read through ManagerScreen.loadClub("lfp")
#   lfp_league.bin  the fixtures of the season (Tournament.setEntry), started with
#                   GameState.setLeague("lfp_league.bin", "ch_LFP2009_1D_LEAGUE")
#   tconst.bin      the formation and restart frames of a side (Team.loadTables, fillFrame)
#
# Run: cd tools && python3 -c "import res_league; res_league.make_all()"
# The output is the same on every run (fixed random seed).

import random

from make_resources import Out, write_file

# --------------------------------------------------------------------------------------------------
# Clubs: u8 club count N, u8 squad size S; N x (string name, string short name, s8 tier, s8 tactic,
# s32 keeper kit, s32 kit, s32 second keeper kit, s32 second kit); N*S x player (string name,
# s8 level, s8 position, s8 defense, s8 speed, s8 health, s8 shirt number, s8 range), club-major.

SQUAD_SIZE = 18

# Tactic numbers, in the order of the nine labels of ManagerScreen.createTactics:
# (defenders, midfielders, forwards).
FORMATIONS = [(4, 3, 3), (4, 5, 1), (3, 4, 3), (3, 5, 2), (5, 4, 1),
              (5, 2, 3), (4, 2, 4), (5, 3, 2), (4, 4, 2)]

# Kit colour numbers. A kit word packs six 5-bit colour numbers (bits 0, 5, .., 25); colour
# number c picks the five palette entries 57 + 5c .. 61 + 5c of the players' sprite palette
# (TeamInfo.offsetOf / copyRows), which are to hold these colours as five shades.
KIT_COLOURS = [
    0xF4F4F4,  # 0  white
    0x202020,  # 1  black
    0xD01818,  # 2  red
    0x7A1020,  # 3  dark red
    0xF07818,  # 4  orange
    0xF0D820,  # 5  yellow
    0xC8A030,  # 6  gold
    0x60C040,  # 7  light green
    0x18803A,  # 8  green
    0x0C4A24,  # 9  dark green
    0x70B8F0,  # 10 sky blue
    0x1850C8,  # 11 blue
    0x142860,  # 12 navy
    0x703090,  # 13 purple
    0xF080B0,  # 14 pink
    0x909090,  # 15 grey
    0x805020,  # 16 brown
    0x30C8C0,  # 17 teal
    0xB0D8F8,  # 18 pale blue
    0xE8E0B0,  # 19 cream
    0x4A4A4A,  # 20 dark grey
    0xA8F040,  # 21 lime
    0xC02060,  # 22 magenta
    0x1A1A50,  # 23 midnight
    0xE05040,  # 24 coral
    0x4080A0,  # 25 steel blue
    0x90E0B0,  # 26 mint
    0xF0A0A0,  # 27 salmon
    0x606020,  # 28 olive
    0xF8C878,  # 29 sand
    0x2080F0,  # 30 azure
    0x400808,  # 31 maroon
]
WHITE, BLACK, RED, DARK_RED, ORANGE, YELLOW, GOLD, LIGHT_GREEN, GREEN, DARK_GREEN, SKY, BLUE, \
    NAVY, PURPLE, PINK, GREY = range(16)


def kit(shirt, trim, shorts, socks):
    # Fields: 0 socks, 1 shorts, 2 and 3 shirt, 4 shirt trim, 5 collar and cuffs (colorDistance weighs
    # the four shirt fields together most).
    fields = [socks, shorts, shirt, shirt, trim, trim]
    word = 0
    for f, colour in enumerate(fields):
        word |= colour << (5 * f)
    return word


# (full name, short name, tactic, strength, home kit, away kit)
CLUBS = [
    ("北京雄鹰", "北京", 8, 80, kit(GREEN, WHITE, GREEN, WHITE), kit(WHITE, GREEN, WHITE, GREEN)),
    ("上海巨浪", "上海", 0, 79, kit(RED, WHITE, WHITE, RED), kit(WHITE, RED, RED, WHITE)),
    ("广州红棉", "广州", 3, 78, kit(DARK_RED, GOLD, DARK_RED, DARK_RED), kit(GOLD, DARK_RED, GOLD, GOLD)),
    ("深圳海风", "深圳", 1, 77, kit(SKY, NAVY, NAVY, SKY), kit(NAVY, SKY, WHITE, NAVY)),
    ("天津渤海", "天津", 8, 76, kit(BLUE, WHITE, BLUE, BLUE), kit(YELLOW, BLUE, YELLOW, YELLOW)),
    ("重庆山城", "重庆", 7, 76, kit(ORANGE, BLACK, BLACK, ORANGE), kit(BLACK, ORANGE, BLACK, BLACK)),
    ("成都熊猫", "成都", 2, 75, kit(BLACK, WHITE, WHITE, BLACK), kit(WHITE, BLACK, BLACK, WHITE)),
    ("武汉黄鹤", "武汉", 4, 75, kit(YELLOW, BLACK, BLACK, YELLOW), kit(NAVY, YELLOW, NAVY, NAVY)),
    ("杭州钱塘", "杭州", 6, 74, kit(LIGHT_GREEN, WHITE, WHITE, LIGHT_GREEN), kit(PURPLE, WHITE, PURPLE, PURPLE)),
    ("南京紫金", "南京", 3, 74, kit(PURPLE, GOLD, PURPLE, PURPLE), kit(WHITE, PURPLE, WHITE, WHITE)),
    ("西安古城", "西安", 5, 73, kit(DARK_RED, WHITE, WHITE, DARK_RED), kit(GREY, DARK_RED, GREY, GREY)),
    ("青岛海鸥", "青岛", 8, 73, kit(NAVY, WHITE, NAVY, NAVY), kit(SKY, NAVY, SKY, SKY)),
    ("大连星海", "大连", 0, 73, kit(BLUE, SKY, WHITE, BLUE), kit(ORANGE, BLUE, ORANGE, ORANGE)),
    ("长沙湘江", "长沙", 1, 72, kit(PINK, BLACK, BLACK, PINK), kit(BLACK, PINK, BLACK, BLACK)),
    ("沈阳铁骑", "沈阳", 7, 72, kit(GREY, RED, BLACK, GREY), kit(RED, GREY, RED, RED)),
    ("厦门白鹭", "厦门", 8, 72, kit(WHITE, SKY, SKY, WHITE), kit(DARK_GREEN, WHITE, DARK_GREEN, DARK_GREEN)),
]
KEEPER_KITS = (kit(GREEN, BLACK, BLACK, GREEN), kit(YELLOW, BLACK, BLACK, YELLOW))

SURNAMES = "王李张刘陈杨黄赵吴周徐孙马朱胡郭何林高罗郑梁谢宋唐许韩冯邓曹彭曾萧田董潘袁蔡蒋余于杜叶程魏苏吕丁任卢姚沈钟姜崔谭陆范汪廖石金贾夏韦付方邹熊白孟秦邱侯江尹薛闫段雷龙黎史陶贺毛郝顾龚邵万覃武钱戴严莫孔向常汤"
GIVEN = "伟强磊军洋勇杰涛明超亮斌鹏辉刚健峰宇浩凯翔俊晨鑫飞波龙坤博昊然帅旭阳东海林松平华建国振宏志文天宁雷毅力锋星辰晓岩瑞泽皓轩嘉伦铭永成"


def player_names(rng):
    used = set()
    names = []
    while len(names) < len(CLUBS) * SQUAD_SIZE:
        name = rng.choice(SURNAMES) + rng.choice(GIVEN)
        if rng.random() < 0.5:
            name += rng.choice(GIVEN)
        if name not in used:
            used.add(name)
            names.append(name)
    return names


def squad_positions(tactic):
    # Lineup rows 0..10 play the club's own tactic (row 0 the keeper); the bench holds a second
    # keeper and two players of each outfield position.
    d, m, a = FORMATIONS[tactic]
    return [0] + [1] * d + [2] * m + [3] * a + [0, 1, 1, 2, 2, 3, 3]


def make_clubs():
    rng = random.Random(2009)
    names = player_names(rng)
    out = Out().u8(len(CLUBS)).u8(SQUAD_SIZE)
    for full, short, tactic, strength, home, away in CLUBS:
        out.string(full).string(short).s8(0).s8(tactic)
        out.s32(KEEPER_KITS[0]).s32(home).s32(KEEPER_KITS[1]).s32(away)
    n = 0
    for full, short, tactic, strength, home, away in CLUBS:
        for row, position in enumerate(squad_positions(tactic)):
            bench = row >= 11
            base = strength - (4 if bench else 0)
            def skill():
                return max(50, min(95, base + rng.randint(-8, 8)))
            out.string(names[n])
            out.s8(skill()).s8(position).s8(skill()).s8(skill()).s8(skill()).s8(row + 1).s8(skill())
            n += 1
    return write_file("lfp_clubs.bin", out.data())


# --------------------------------------------------------------------------------------------------
# Fixtures: string title, string notes, then the first half of a double round robin: N-1 rounds of
# N/2 (s8 home club, s8 away club); Tournament.setEntry mirrors them into the second half.


def first_half_rounds(n):
    # Circle method: club n-1 stays put, the others turn one place a round. Home and away alternate
    # so that no club is at home (or away) three rounds running.
    others = list(range(n - 1))
    rounds = []
    for r in range(n - 1):
        pairs = []
        fixed = (n - 1, others[0]) if r % 2 == 0 else (others[0], n - 1)
        pairs.append(fixed)
        for i in range(1, n // 2):
            a, b = others[i], others[n - 1 - i]
            pairs.append((a, b) if i % 2 == 1 else (b, a))
        rounds.append(pairs)
        others = others[-1:] + others[:-1]
    return rounds


def make_league():
    out = Out().string("甲级联赛").string("双循环赛制，每队主客场各一次")
    for pairs in first_half_rounds(len(CLUBS)):
        for home, away in pairs:
            out.s8(home).s8(away)
    return write_file("lfp_league.bin", out.data())


# --------------------------------------------------------------------------------------------------
# tconst.bin: the positions of one side for its 13 frames, in the side's own view (its goal at
# z = +4016, attacking towards -4016; x across, touchlines at +-2516), bytes x 32 = world units.
#   u16 nA; nA x rect byte[9][4]  tableA[11 - players on the pitch][tactic] = rows of C, D, E, F
#   rect byte[13][2]              tableB: the keeper per frame
#   u16 nC; nC x rect byte[13][2d]  tableC: a defence of d players per frame
#   u16 nD; nD x rect byte[11][2m]  tableD: a midfield of m players, frames 0..10
#   u16 nE; nE x rect byte[11][2a]  tableE: an attack of a players, frames 0..10
#   u16 nF; nF x rect byte[2][2(m+a)]  tableF: midfield and attack at the two kick-off frames
# Frames: 0..6 open play, by where the ball is (Team.steerToward: 0 near the own goal, 3 at the
# centre, 6 near the other goal; 1 and 5 in possession, 2 and 4 without; 3 is also the tactics
# screen), 7 own corner, 8 corner against (two defenders on the posts at x +-352, z 4000),
# 9 own penalty, 10 penalty against, 11 own kick-off, 12 the other side's kick-off.

# Across the pitch, left to right, by line size.
LINE_X = {
    "D": {3: [-1500, 0, 1500], 4: [-1900, -650, 650, 1900], 5: [-2100, -1100, 0, 1100, 2100]},
    "M": {2: [-800, 800], 3: [-1400, 0, 1400], 4: [-1900, -650, 650, 1900],
          5: [-2100, -1100, 0, 1100, 2100]},
    "A": {1: [0], 2: [-700, 700], 3: [-1700, 0, 1700], 4: [-2000, -700, 700, 2000]},
}
# Open play, frames 0..6: depth of the keeper and of each line.
KEEPER_Z = [3840, 3700, 3780, 3650, 3500, 3350, 3200]
LINE_Z = {
    "D": [2900, 2300, 2700, 2000, 1400, 800, -100],
    "M": [1900, 800, 1500, 500, 0, -1000, -1700],
    "A": [700, -700, 300, -800, -1200, -2400, -3000],
}
# Keeper at the restarts, frames 7..12.
KEEPER_RESTART = [(0, 3200), (0, 3936), (0, 3700), (0, 4000), (0, 3840), (0, 3840)]


def by_width(xs):
    # Indices of a line from the middle outwards.
    return sorted(range(len(xs)), key=lambda i: (abs(xs[i]), xs[i]))


def line_frame(role, n, frame):
    xs = LINE_X[role][n]
    if frame <= 6:
        return [(x, LINE_Z[role][frame]) for x in xs]
    if frame == 7:
        # Own corner: the two outer defenders stay back, the rest go up into the box.
        if role == "D":
            inner = sorted(by_width(xs)[:n - 2])
            points = []
            for k, x in enumerate(xs):
                if k in inner:
                    points.append(((inner.index(k) - (len(inner) - 1) / 2.0) * 700, -3650))
                else:
                    points.append((-1000 if x < 0 else 1000, 300))
            return points
        if role == "M":
            return [(x * 0.75, -2600) for x in xs]
        return [(x * 0.5, -3400) for x in xs]
    if frame == 8:
        # Corner against: the two outer defenders on the posts, the rest in the box; the middle
        # forward waits at the halfway line.
        if role == "D":
            order = by_width(xs)
            posts = order[-2:]
            return [((-352 if xs[k] < 0 else 352), 4000) if k in posts else (xs[k] * 0.6, 3500)
                    for k in range(n)]
        if role == "M":
            return [(x * 0.6, 3100) for x in xs]
        front = by_width(xs)[0]
        return [(x, 600) if k == front else (x * 0.8, 2300) for k, x in enumerate(xs)]
    if frame == 9:
        # Own penalty: everyone outside the box and the arc, defenders further back.
        z = {"D": -1000, "M": -2200, "A": -2450}[role]
        return [(x, z) for x in xs]
    if frame == 10:
        z = {"D": 2300, "M": 2050, "A": 1000}[role]
        return [(x, z) for x in xs]
    raise ValueError(frame)


def defence_kickoff(n, frame):
    return [(x, 2200 if frame == 11 else 2400) for x in LINE_X["D"][n]]


def front_kickoff(m, a, frame):
    mids = LINE_X["M"][m]
    atts = LINE_X["A"][a]
    if frame == 12:
        # Outside the centre circle (radius 686) in the own half.
        return [(x, 1300) for x in mids] + [(x, 800) for x in atts]
    # Own kick-off: the middle forward at the ball, on its far side so that he faces his team-mates
    # (Team picks the receiver behind the ball from the kicker), the next one beside him.
    order = by_width(atts)
    spots = {}
    spots[order[0]] = (0, -32)
    if a > 1:
        spots[order[1]] = (-600 if atts[order[1]] < 0 else 600, 96)
    front = [spots.get(k, (x, 320)) for k, x in enumerate(atts)]
    return [(x, 800) for x in mids] + front


def to_bytes(points):
    row = []
    for x, z in points:
        bx, bz = int(round(x / 32.0)), int(round(z / 32.0))
        if not (-128 <= bx <= 127 and -128 <= bz <= 127) or abs(bx * 32) > 2516 or abs(bz * 32) > 4016:
            raise ValueError("position off the pitch: %r" % ((x, z),))
        row += [bx, bz]
    return row


def reduce_formation(d, m, a):
    # One player fewer after a red card: the attack gives one up first (down to one forward), then
    # the larger of midfield and defence (down to two and three).
    if a > 1:
        return d, m, a - 1
    if m >= d and m > 2:
        return d, m - 1, a
    if d > 3:
        return d - 1, m, a
    return d, m - 1, a


def rect(out, rows):
    out.u16(len(rows)).u16(len(rows[0]))
    for row in rows:
        if len(row) != len(rows[0]):
            raise ValueError("rows of a table must be the same length")
        out.elements("s8", row)


def make_tconst():
    defences, middles, attacks, fronts = [], [], [], []

    def ref(table, key):
        if key not in table:
            table.append(key)
        return table.index(key)

    table_a = []
    for on_pitch in range(11, 6, -1):
        rows = []
        for d, m, a in FORMATIONS:
            while d + m + a > on_pitch - 1:
                d, m, a = reduce_formation(d, m, a)
            rows.append([ref(defences, d), ref(middles, m), ref(attacks, a), ref(fronts, (m, a))])
        table_a.append(rows)

    out = Out().u16(len(table_a))
    for rows in table_a:
        rect(out, rows)
    rect(out, [to_bytes([(0, z)]) for z in KEEPER_Z] + [to_bytes([p]) for p in KEEPER_RESTART])
    out.u16(len(defences))
    for d in defences:
        rect(out, [to_bytes(line_frame("D", d, f)) for f in range(11)]
             + [to_bytes(defence_kickoff(d, f)) for f in (11, 12)])
    out.u16(len(middles))
    for m in middles:
        rect(out, [to_bytes(line_frame("M", m, f)) for f in range(11)])
    out.u16(len(attacks))
    for a in attacks:
        rect(out, [to_bytes(line_frame("A", a, f)) for f in range(11)])
    out.u16(len(fronts))
    for m, a in fronts:
        rect(out, [to_bytes(front_kickoff(m, a, f)) for f in (11, 12)])
    return write_file("tconst.bin", out.data())


def make_all():
    return [make_clubs(), make_league(), make_tconst()]


if __name__ == "__main__":
    for path in make_all():
        print(path)
