#!/usr/bin/env python3
"""Writes the minimal placeholder data set into src/main/resources/.

Every file and pack entry the code loads is produced here: plain-colour PNGs, sprite sheets,
the tables of /lg.pak, the scripts and the one chapter map, in the byte layouts the game's
readers expect. Run from anywhere:
    python3 tools/gendata.py
Output is deterministic, so a re-run rewrites identical bytes.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def h(*v):  # big-endian int16 values
    return be('%dh' % len(v), *v)


def b(*v):  # signed bytes
    return be('%db' % len(v), *v)


def png(w, hgt, *colours):
    """RGB PNG of plain colours laid out as equal vertical strips (one colour = blank image)."""
    row = b''.join(bytes.fromhex(colours[x * len(colours) // w]) for x in range(w))
    chunk = lambda t, d: be('I', len(d)) + t + d + be('I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, hgt, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + row) * hgt, 9)) + chunk(b'IEND', b''))


def sheet(w, hgt, seqs=(0,) * 8, box=None):
    """AnimatedSprite.loadSheet layout: one w x hgt cell per frame, side by side in the image,
    drawn with x = centre and y = feet. Sequence i shows frame seqs[i] (5 entries of duration 1).
    box = collision box (anchorX, anchorY, width, height) relative to the feet."""
    n = max(seqs) + 1
    ax, ay, bw, bh = box or (-w // 2, -hgt, w, hgt)
    return (h(4 * n, *[v for i in range(n) for v in (i * w, 0, w, hgt)])
            + h(n) + b''.join(b(4) + h(i, -w // 2, -hgt, 0) for i in range(n))
            + b(len(seqs)) + b''.join(b(10, *[1, f] * 5) for f in seqs)
            + b(0) + h(0, 0, w, hgt) + b(0) + h(ax, ay, bw, bh))


def pak(*entries):
    """ResourcePack layout: total, index size, count, index lines 'len name CR LF', raw data."""
    assert all(n.startswith('/') for n, d in entries)
    idx = b''.join(be('I', len(d)) + n.encode() + b'\r\n' for n, d in entries)
    data = b''.join(d for n, d in entries)
    return be('III', 12 + len(idx) + len(data), len(idx), len(entries)) + idx + data


def table(fmt, recs):
    """.spr/.ski table: int16 count, then each record packed as fmt ('b' bytes or 'h' int16)."""
    return h(len(recs)) + b''.join(be('%d%s' % (len(r), fmt), *r) for r in recs)


def names(*pairs):
    """Name table 'name|text|' (UTF-8, as ResourcePack.getString decodes it)."""
    return ''.join('%s|%s|\n' % p for p in pairs).encode()


def text(s):
    """Script: UTF-8, one command per line, ending in a newline (loadLines drops a last line
    without one). Leading indentation is trimmed by the reader but removed here anyway."""
    return ''.join(line.strip() + '\n' for line in s.strip().splitlines()).encode()


# ---------------------------------------------------------------- sprites and their tables
CHAR_BOX = (-6, -8, 12, 8)                      # feet box: fits a 16 px tile and corridor
# 8 identical sequences; the walk code uses sequences 0 to 4
CHAR = sheet(16, 24, box=CHAR_BOX)
CHEST = sheet(16, 16, (0, 0, 1, 0, 0, 0, 0, 0), CHAR_BOX)  # seq 2 = open, others closed
NPC = [  # npc.spr: mode, level, -, step, stand u/d/lr (4-6), walk u/d/lr (7-9)
    ('c.a', 'p.png', '3060C0', (0, 0, 0, 4, 0, 1, 2, 3, 4, 5)),  # 0 player 君昊
    ('c.a', 'n.png', '30A040', (0, 0, 0, 4, 0, 1, 2, 3, 4, 5)),  # 1 elder (shops)
    ('c.a', 'g.png', 'C03030', (0, 0, 0, 4, 0, 1, 2, 3, 4, 5)),  # 2 guard
    ('x.a', 'box.png', None, (0, 0, 0, 4, 1, 2, 1, 1, 2, 1)),    # 3 chest: byte 7 closed, 8 open
    ('c.a', 'v.png', 'D0C040', (0, 0, 0, 4, 0, 1, 2, 3, 4, 5)),  # 4 passer-by of the scene
]
BATTLE = [('h0.png', '4070E0'), ('h1.png', 'E070B0'), ('m0.png', '40C060'), ('m1.png', '902020')]
EFFECT = ['e0.png', 'e1.png', 'e2.png', 'e3.png'] + ['e0.png'] * 8 + ['e4.png']  # oe.sps 0..12
EFFECT_COLOURS = ['FFFF60', 'FF4020', '60FF80', 'A040C0', '40E0E0']  # spark/fire/heal/monster/item

# gpro.spr, 21 signed bytes: g.spr index, -, HP+gain, MP+gain, speed+gain, attack+gain,
# defence+gain, exp+gain, gold+gain, -, AI weights x3, -; gold is kept equal to exp, so a swap of
# the two is harmless
GOODS = [
    ('君昊', '男主角', (0, 0, 60, 10, 20, 4, 50, 2, 12, 3, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0)),
    ('晨星', '女主角', (1, 0, 45, 8, 30, 6, 55, 2, 8, 2, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0)),
    ('史莱姆', '小妖', (2, 0, 16, 4, 10, 2, 40, 2, 6, 1, 2, 1, 40, 0, 40, 0, 0, 0, 0, 30, 0)),
    ('蛮牛怪', '强敌', (3, 0, 120, 0, 50, 0, 60, 0, 60, 0, 20, 0, 100, 0, 100, 0, 0, 0, 0, 0, 0)),
]
# dgpro.spr, 7 int16: id, icon, kind (0 heal % / 1 revive / 2 cure), target (0 one / 1 party),
# HP %, MP %, price
DRUGS = [
    ('止血草', '恢复30%体力', (0, 0, 30, 0, 10)), ('回神丹', '恢复30%法力', (0, 0, 0, 30, 20)),
    ('大还丹', '全体恢复60%体力', (0, 1, 60, 0, 60)), ('还魂丹', '复活一人', (1, 0, 0, 0, 100)),
    ('解毒散', '解除异常状态', (2, 0, 0, 0, 30)), ('金疮药', '恢复60%体力', (0, 0, 60, 0, 30)),
    ('灵芝', '恢复50%体力法力', (0, 0, 50, 50, 80)), ('仙露', '全体恢复50%法力', (0, 1, 0, 50, 90)),
    ('人参', '体力全满', (0, 0, 100, 0, 120)), ('九转丹', '全体体力全满', (0, 1, 100, 0, 200)),
]
# dooarm.spr, 16 int16: id, icon, slot 0-3, wearer (0 君昊 / 1 晨星 / 12 both), price,
# level rule, level, +HP, +MP, +attack, +defence, +speed, +critical %, immunity, -, -
ARMS = [
    ('铁剑', '君昊专用', (0, 0, 0, 50, 0, 0, 0, 0, 5, 0, 0, 0, 0)),
    ('木杖', '晨星专用', (0, 0, 1, 50, 0, 0, 0, 5, 4, 0, 0, 0, 0)),
    ('布衣', '防御+3', (1, 1, 12, 40, 0, 0, 0, 0, 0, 3, 0, 0, 0)),
    ('皮帽', '防御+2', (1, 2, 12, 30, 0, 0, 0, 0, 0, 2, 0, 0, 0)),
    ('玉佩', '体力+10', (1, 3, 12, 60, 0, 0, 10, 0, 0, 0, 0, 5, 0)),
    ('宝剑', '3级可装备', (0, 0, 0, 200, 1, 3, 0, 0, 15, 0, 0, 0, 0)),
]
# oe.ski, 18 int16: -, effect, -, max level, -x5, kind (5 damage/heal %, 8 revive),
# target (0 ally / 1 allies / 2 enemy / 3 enemies), MP cost + per level, power + per level,
# status (1 poison), hit % + per level
SKILL = lambda e, kind, tgt, cost, pw, st=0, hit=0: (0, e, 0, 5, 0, 0, 0, 0, 0, kind, tgt,
                                                      cost, 1, pw[0], pw[1], st, hit, 0)
SKILLS = [('火球术', '攻击一个敌人', SKILL(1, 5, 2, 2, (2, 1))),
          ('烈焰术', '攻击全体敌人', SKILL(1, 5, 3, 5, (1, 2))),
          ('回春术', '恢复一人体力', SKILL(2, 5, 0, 3, (30, 5))),
          ('甘霖术', '恢复全体体力', SKILL(2, 5, 1, 6, (20, 5))),
          ('复苏术', '复活一人', SKILL(2, 8, 0, 8, (0, 0)))]
SKILLS += [('妖术', '妖怪法术', SKILL(3, 5, 2, 0, (0, 0)))] * 21      # monster skills 5..25
SKILLS[5] = ('撞击', '妖怪冲撞', SKILL(3, 5, 2, 0, (0, 0)))
SKILLS[15] = ('毒液', '使人中毒', SKILL(3, 5, 2, 0, (0, 0), 1, 50))
SKILLS[18] = ('横扫', '攻击全体', SKILL(3, 5, 3, 0, (0, 0)))
# sk2.ski, 12 int16: -, neighbour up/down/left/right, grid x/y, unlock mode, level, follow-up, -, -
TREE = {0: (-1, 1, -1, -1, 1, 0, 1, 2, 1), 1: (0, -1, -1, -1, 1, 1, 0, 0, 0),      # 君昊
        2: (-1, 3, -1, 4, 1, 0, 1, 2, 3), 3: (2, -1, -1, -1, 1, 1, 0, 0, 0),       # 晨星
        4: (-1, -1, 2, -1, 5, 0, 0, 0, 0)}
HELP = [('方向键行走，5键对话或开宝箱。', '提示'), ('左软键打开菜单，可存档读档。', '提示'),
        ('升级得技能点，可在技能栏升级技能。', '提示')]

# ---------------------------------------------------------------- the map (24 x 20 tiles)
W, H = 24, 20
TILES = [('60B040', 0), ('808080', 1), ('C8A870', 0), ('3070D0', 1)]  # grass wall road water


def tile(x, y):
    if x in (0, W - 1) or y in (0, H - 1) or (3 <= x <= 7 and 2 <= y <= 4):
        return 2                                        # border and house walls
    if 15 <= x <= 20 and 15 <= y <= 17:
        return 4                                        # pond
    return 3 if y == 10 else 1                          # road along row 10, grass elsewhere


SIGN = '石碑：往东是妖兽出没之地。'.encode()            # runScript's '4' decodes it with the platform charset
CHAPTER = (h(3 * len(TILES)) + b''.join(h(16 * i, 0) + b(0) for i in range(len(TILES)))
           + h(len(TILES)) + b(*[s for c, s in TILES]) + b(H, W)
           + bytes(tile(x, y) for y in range(H) for x in range(W))
           + h(1) + b(0, 1) + h(17 * 16 + 8, 4 * 16)        # tree at tile (17,4): x, y + 32/2 = feet
           + b(1) + h(12 * W + 5) + b(len(SIGN)) + SIGN)   # tile message at (5,12)

START = '''
I0,1
I1,1
M2,0,1
d0,0,1,false
d1,2,1,false
S500,false
U0,5,false
2
0/m1.pak
1/m1.s
'''
# Scene script: re-run from the top after a battle or a load, so the one-time part is guarded
# by s/bs; '5' blocks cannot nest, hence several flat blocks. Talk blocks follow '3':
# talking jumps to the unit's label inside this script.
SCENE = '''
4/c1.m,/tile.png
A1,老者,d,8,8,false,/n1.s
A2,守卫,l,13,10,false,/n2.s
Ntrue,3,10,8,/b1.s,0
D0,1,2,10000,1,3
85,10
9d
5s=0
7s=1
7bs=1
6
5bs=1
@老者,年轻人，你终于醒了。,0
:这里是青石村，村东有妖兽出没。
>老者,0
G老者,l
A4,路人,u,7,12,true,/n3.s
P路人来了。,1000,false
H路人,8,12
;路人,r,2
K路人,false
J路人,false
Z300,false
J路人,true
L路人,/v.png
[路人,d,1
Z800,false
E路人
Bd,1
G老者,d
9u
@老者,这些东西你拿去。,0
T5,1,true,1
S100,true
U1,2,true
d1,4,1,true
d0,1,1,true
:这招先让你见识，日后自己领悟。
g0,2
O要听听村子的往事吗？,dlg,2,要听,不听,true
6
5bs=1&&dlg=0
b1,很久以前，妖兽作乱人间。众仙以身铸剑，才将其收服。,3000
6
5bs=1
Rgs,3
7zx=gs+1
5gs=0,今天运气不错！
5gs!0,今天运气一般。
7bs=0
6
Ctrue,40,10
3
?
/n1.s:
@老者,要买点什么吗？,0
X6,0,1,2,3,4,5
V5,0,1,2,3,4
W
Y
?
/n2.s:
@守卫,此路不通！要过去先打赢我。,0
O要挑战守卫吗？,dlg,2,挑战,算了,true
5dlg=0
Fg2,0,1,3,1
6
:守卫哼了一声。
?
/b1.s:
U3,1,true
?
'''

LG = pak(
    ('/j.spr', table('b', [(0,) * 9])), ('/j.sps', names(('j.a', 'j0.png'))),
    ('/npc.spr', table('b', [r[3] for r in NPC])), ('/npc.sps', names(*[r[:2] for r in NPC])),
    ('/g.spr', table('b', [(0,) * 9] * len(BATTLE))),
    ('/g.sps', names(*[('b.a', img) for img, c in BATTLE])),
    ('/gpro.spr', table('b', [r[2] for r in GOODS])), ('/gn.sps', names(*[r[:2] for r in GOODS])),
    ('/dgpro.spr', table('h', [(i, 0) + r[2] for i, r in enumerate(DRUGS)])),
    ('/drugs.sps', names(*[r[:2] for r in DRUGS])),
    ('/dgpic.spr', h(1)), ('/dgpic.sps', names(('d0.png', '-'))),
    ('/dooarm.spr', table('h', [(i,) + r[2] + (0, 0) for i, r in enumerate(ARMS)])),
    ('/arm.sps', names(*[r[:2] for r in ARMS])),
    ('/apic.spr', h(2)), ('/apic.sps', names(('a0.png', '-'), ('a1.png', '-'))),
    ('/oe.spr', h(len(EFFECT))), ('/oe.sps', names(*[('e.a', e) for e in EFFECT])),
    ('/oe.ski', table('h', [r[2] for r in SKILLS])), ('/oe.sks', names(*[r[:2] for r in SKILLS])),
    ('/sk2.ski', table('h', [(0,) + TREE.get(i, (-1,) * 4 + (0,) * 5) + (0, 0)
                             for i in range(len(SKILLS))])),
    ('/help.i', h(len(HELP))), ('/help.s', names(*HELP)))

FILES = {
    '/lg.pak': LG,
    '/co.pak': pak(
        ('/start.s', text(START)), ('/s1.png', png(32, 32, 'C0A060')),
        ('/wait.png', png(16, 16, 'FFFFFF')), ('/gold.png', png(16, 12, 'FFD700')),
        ('/x.png', png(16, 16, 'E0E0E0')), ('/num0.png', png(77, 9, 'FFFFFF')),
        ('/num1.png', png(77, 9, 'FF5050')), ('/num2.png', png(77, 9, '50FF50')),
        *[('/sys%d.png' % i, png(40, 52, 'D0D0D0')) for i in range(6)],
        ('/sys6.png', png(16, 18, 'FFFFFF')), ('/zd0.png', png(65, 14, 'FFA000')),
        ('/zd1.png', png(39, 13, 'A0A0FF')), ('/zd2.png', png(48, 19, '4070E0', 'E070B0', '902020')),
        ('/t1.png', png(24, 24, '4070E0')), ('/t2.png', png(24, 24, 'E070B0')),
        ('/a0.png', png(16, 16, 'B0B0C0')), ('/a1.png', png(16, 16, 'A07040')),
        ('/d0.png', png(16, 16, '50C050'))),
    '/ma.pak': pak(('/fon0.png', png(84, 56, 'E04040', 'E0A040', 'E0E040', '40C040', '4080E0',
                                     'A040E0')),
                   ('/fon1.png', png(20, 10, 'FFFFFF')), ('/fon2.png', png(120, 240, 'F0E0C0'))),
    '/npc.pak': pak(('/c.a', CHAR), ('/x.a', CHEST), ('/box.png', png(32, 16, '8B5A2B', 'E0B040')),
                    *[('/' + img, png(16, 24, c)) for s, img, c, r in NPC if c]),
    '/jdat.pak': pak(('/j.a', sheet(16, 32, box=(-8, -16, 16, 16)))),
    '/g.pak': pak(('/b.a', sheet(24, 32)), *[('/' + img, png(24, 32, c)) for img, c in BATTLE]),
    '/oe.pak': pak(('/e.a', sheet(24, 24)),
                   *[('/e%d.png' % i, png(24, 24, c)) for i, c in enumerate(EFFECT_COLOURS)]),
    '/m1.pak': pak(('/m1.s', text(SCENE)), ('/c1.m', CHAPTER)),
    '/tile.png': png(16 * len(TILES), 16, *[c for c, s in TILES]),
    '/j0.png': png(16, 32, '206020'),                    # scenery image: not in a pack, getCachedImage loads it
    '/logo0.png': png(120, 60, 'E06030'), '/logo1.png': png(120, 60, '30A0E0'),
    '/logo2.png': png(120, 60, '60C060'), '/load1.png': png(32, 15, 'FFFFFF'),
    '/facename_176-.png': png(120, 40, 'C04040'), '/b_04.png': png(80, 16, 'FFFF00'),
    '/f4.png': png(320, 240, '405030'), '/anim1.png': png(120, 80, '604080'),
    '/o/oe0.png': png(18, 18, 'FF8040'), '/o/oe1.png': png(18, 18, '40C0FF'),
    # MIDI format 0, one note then end of track (MusicPlayer plays it as audio/midi)
    '/bg.o': b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', 12)
             + bytes.fromhex('00903C40' '60803C40' '00FF2F00'),
}

if __name__ == '__main__':
    for name, data in sorted(FILES.items()):
        path = os.path.normpath(OUT + name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
        print('%6d %s' % (len(data), name))
