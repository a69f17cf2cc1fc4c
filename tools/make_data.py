#!/usr/bin/env python3
"""Writes every data file the game reads into src/main/resources/ (deterministic output).

Run from anywhere:  python3 tools/make_data.py
Standard library only. The formats are those of the readers in src/main/java/unnamed:
GameCanvas (loadGoods, loadTasks, loadSkills, loadNpcSkills, loadTexts, loadScene,
parseSceneHeader, parseCutscenes, readScripts, loadMap, loadAnimation, openPackEntry,
loadSound, loadLines), Unit.load and Sprite.load. All numbers are big-endian.

The content is a small original story: the young swordsman 云飞 leaves his village,
meets 青萝 (who joins him) and 石磊 (who joins on the road), helps the hunter, and
reaches the hermit at the end of the road (the ending screen).

The UI images ui0..ui58.png are not written here (they already exist); this script writes
the tile images named by Assets.tileNames/mapTilesets for the shipped maps and the atlas
images that the animations name through Assets.imageNames. Every image is one plain colour.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")


# ---------------------------------------------------------------------------------------------
# Low-level writers
# ---------------------------------------------------------------------------------------------

def u8(v): return struct.pack(">B", v & 0xFF)
def s8(v): assert -128 <= v <= 127, v; return struct.pack(">b", v)
def u16(v): assert 0 <= v <= 0xFFFF, v; return struct.pack(">H", v)
def s16(v): assert -32768 <= v <= 32767, v; return struct.pack(">h", v)
def u32(v): return struct.pack(">I", v & 0xFFFFFFFF)
def s32(v): return struct.pack(">i", v)


def utf(text):
    """DataInputStream.readUTF: u16 byte length, then (modified) UTF-8 (BMP text, no NUL)."""
    data = text.encode("utf-8")
    assert "\0" not in text and len(data) < 65536
    return u16(len(data)) + data


def pack(entries):
    """Pack file (openPackEntry): u16 N; N x {u32 end; s16 alias}; data.

    An entry is bytes (its own data) or ("alias", k) (starts where entry k starts, no data).
    Ends count from the first byte after the index."""
    index, data, end = b"", b"", 0
    for e in entries:
        if isinstance(e, tuple):
            index += u32(end) + s16(e[1])
        else:
            # openPackEntry skips to an entry with one skip() call and ignores its result; from a
            # buffered resource stream (MicroEmulator on target/classes) one call skips at most the
            # rest of the 8 KB buffer. So every entry must start inside the first 8 KB.
            assert 2 + 6 * len(entries) + end <= 8000, "pack entry starts past the first 8 KB"
            data += e
            end += len(e)
            index += u32(end) + s16(-1)
    return u16(len(entries)) + index + data


def png(width, height, rgb):
    """A plain-colour RGB PNG written with zlib/struct."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9))
            + chunk(b"IEND", b""))


def table(records):
    """Data tables (goods/task/Skill/NpcSkill): u8 header length 0, u16 count, records."""
    return u8(0) + u16(len(records)) + b"".join(records)


written = []


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    written.append((name, len(data)))


# ---------------------------------------------------------------------------------------------
# Texts: s.bin is one string table shared by all scripts (op 9 names and bodies)
# ---------------------------------------------------------------------------------------------

TEXTS = [""]          # id 0 = empty (used as the speaker of tips and notices)


def T(text):
    """Id of a string in s.bin ('^' is a line break)."""
    if text not in TEXTS:
        TEXTS.append(text)
    return TEXTS.index(text)


HELP = ("【帮助】^方向键：行走，选择^5键：交谈，调查，翻页^左软键：游戏菜单^右软键：商城，返回^"
        "7键：任务^9键：合成^*键和#键：物品与任务翻页^在石碑前可以保存进度。")
ABOUT = "【关于】^云飞下山^一个小小的江湖故事。^数据为占位内容，^图片均为单色方块。"


def help_txt(lines):
    """help.txt: UTF-16BE with BOM, every line ends in CR LF (loadLines drops the char before LF)."""
    body = "".join(line + "\r\n" for line in lines)
    return b"\xfe\xff" + body.encode("utf-16-be")


# ---------------------------------------------------------------------------------------------
# goods.bin (GameCanvas.loadGoods field order)
# ---------------------------------------------------------------------------------------------
# kinds: 0 accessory, 1 sword (云飞), 2 flute (青萝), 3 axe (石磊), 4 headband, 5 coat, 6 sandals
# (云飞), 7 hairpin, 8 robe, 9 shoes (青萝, 石磊); 10 restores HP/energy, 11 revives,
# 12 material, 13 valuables, 14 recipe scroll, 15 key item.
# category 0 = a recipe (listed in 天书): the row itself is what crafting gives.

GOODS = []
GID = {}


def good(name, desc, price, kind, hp=0, en=0, atk=0, dfn=0, spd=0, eva=0, acc=0, crit=0, luck=0,
         level=1, scope=0, recipe=0, phase=0, mats=(), rate=0, category=1):
    m = list(mats) + [(0, 0)] * (3 - len(mats))
    GID[name] = len(GOODS)
    GOODS.append(dict(name=name, desc=desc, price=price, kind=kind, hp=hp, en=en, atk=atk, dfn=dfn,
                      spd=spd, eva=eva, acc=acc, crit=crit, luck=luck, level=level, scope=scope,
                      recipe=recipe, phase=phase, mats=m, rate=rate, category=category))


# equipment sold by the smith (shop group 0, phase 0, levels 1..10)
good("木剑", "练习用的木剑。^攻击+10", 50, 1, atk=10)                                        # 0
good("精钢剑", "百炼精钢打成的剑。^攻击+40", 600, 1, atk=40, phase=1, category=0,           # 1 recipe
     mats=[("铁矿", 2), ("兽皮", 1)], rate=70)
good("玄铁重剑", "沉重的玄铁剑，需要等级10。^攻击+80", 800, 1, atk=80, level=10)            # 2
good("竹笛", "青萝的竹笛。^攻击+12", 60, 2, atk=12)                                          # 3
good("石斧", "石磊的石斧。^攻击+15", 60, 3, atk=15)                                          # 4
good("布头巾", "防御+3 体力+10", 30, 4, hp=10, dfn=3)                                        # 5
good("布衣", "防御+6 体力+20", 40, 5, hp=20, dfn=6)                                          # 6
good("草鞋", "速度+2 闪避+2", 20, 6, spd=2, eva=2)                                           # 7
good("发簪", "防御+2 灵力+10", 30, 7, en=10, dfn=2)                                          # 8
good("青布袍", "防御+5 体力+15", 40, 8, hp=15, dfn=5)                                        # 9
good("布履", "速度+2", 20, 9, spd=2)                                                         # 10
good("玉佩", "运气+5 会心+3 命中+2", 80, 0, luck=5, crit=3, acc=2)                           # 11
good("玄铁甲", "玄铁打成的护甲。^防御+20", 900, 5, dfn=20, phase=1, category=0,             # 12 recipe
     mats=[("铁矿", 5), ("兽皮", 3), ("灵芝", 1)], rate=50)                                 #    (never learned)
# consumables (shop group 1: kinds 10, 11)
good("金创药", "恢复一人体力100。", 20, 10, hp=100)                                          # 13
good("回春散", "恢复全队体力80。", 60, 10, hp=80, scope=1)                                   # 14
good("凝神丹", "恢复一人灵力50。", 30, 10, en=50)                                            # 15
good("大还丹", "大补，需要等级10。", 300, 10, hp=500, en=200, level=10)       # 16
good("还魂草", "救活倒下的同伴。", 100, 11, hp=150)                            # 17
good("百草丸", "恢复一人体力200。", 80, 10, hp=200, phase=1, category=0,                    # 18 recipe
     mats=[("灵芝", 2)], rate=100)
# shop group 2 (kinds 12, 14, 15) and other goods
good("铁矿", "打造兵器的材料。", 10, 12)                                                     # 19
good("兽皮", "打造护具的材料。", 10, 12)                                                     # 20
good("灵芝", "珍贵的药材。", 15, 12)                                                         # 21
good("草药", "普通的草药，^猎户的母亲需要它。", 2, 12)                                       # 22 quest item
good("金元宝", "沉甸甸的金元宝，^可以卖个好价钱。", 2000, 13, phase=1)                       # 23
good("铸剑图谱", "记载精钢剑的打造方法。^使用后学会配方。", 100, 14, recipe=1)               # 24 -> recipe 1
good("书信", "青萝托付的书信。", 0, 15, phase=1)                                             # 25 key item
# loot that only drops (phase 1), filling the ids BattleScene.dropTable names (0..52)
LOOT = [("狼牙", 12, 5), ("野猪獠牙", 12, 8), ("碎银", 13, 40), ("铜钱串", 13, 60),
        ("旧布条", 12, 1), ("羽毛", 12, 3), ("山果", 10, 5), ("蜂蜜", 10, 12), ("干粮", 10, 6),
        ("铁剑", 1, 150), ("短笛", 2, 150), ("铁斧", 3, 150), ("皮帽", 4, 90), ("皮甲", 5, 120),
        ("皮靴", 6, 90), ("银簪", 7, 90), ("绸袍", 8, 120), ("绣鞋", 9, 90), ("护身符", 0, 150),
        ("玉簪", 7, 200), ("锦袍", 8, 260), ("云履", 9, 200), ("金丝甲", 5, 400), ("宝剑", 1, 500),
        ("明珠", 13, 300), ("夜明珠", 13, 500), ("古玉", 13, 400)]
for n, (name, kind, price) in enumerate(LOOT):
    if kind == 10:
        good(name, "恢复一人体力%d。" % (price * 5), price, 10, hp=price * 5, phase=1)
    elif kind <= 9:
        good(name, "掉落的装备。^攻击+%d 防御+%d" % (price // 10, price // 20), price, kind,
             atk=price // 10, dfn=price // 20, level=1 + n % 5, phase=1)
    else:
        good(name, "可以卖钱的物品。", price, kind, phase=1)
assert len(GOODS) >= 53                              # BattleScene.dropTable holds ids up to 52


def goods_bin():
    recs = []
    for g in GOODS:
        (a, ac), (b, bc), (c, cc) = [(GID[m] if m else 0, k) for m, k in g["mats"]]
        recs.append(utf(g["name"]) + utf(g["desc"]) + s16(g["price"]) + s8(g["kind"])
                    + s16(g["hp"]) + s16(g["en"]) + s16(g["atk"]) + s16(g["dfn"])
                    + s8(g["spd"]) + s8(g["eva"]) + s8(g["acc"]) + s8(g["crit"]) + s8(g["luck"])
                    + s8(g["level"]) + s8(g["scope"]) + s8(g["recipe"]) + s8(g["phase"]) + s8(0)
                    + s16(a) + s8(ac) + s16(b) + s8(bc) + s16(c) + s8(cc)
                    + s8(g["rate"]) + s8(g["category"]))
    return table(recs)


# ---------------------------------------------------------------------------------------------
# task.bin: title, detail ('^' breaks), target name, required count
# (kind and target come from the script's op 14: Quest.KIND_PLAIN 0, COLLECT 1, KILL 2)
# ---------------------------------------------------------------------------------------------

TASKS = [("除狼患", "村外的山狼伤了人，^猎户请你除掉两只山狼。", "山狼", 2),          # 0 kill enemy 3
         ("采草药", "猎户的母亲病了，^需要三株草药。^杂货铺有卖。", "草药", 3),         # 1 collect goods 22
         ("拜见青萝", "村长让你去村子东边^见见青萝。", "", 0)]                          # 2 plain


def task_bin():
    return table([utf(t) + utf(d) + utf(n) + s8(r) for t, d, n, r in TASKS])


# Battle shows a skill's or a consumable's description raw on one line (no '^' breaks there),
# so those descriptions are short and have no '^'.
# ---------------------------------------------------------------------------------------------
# Skill.bin (ItemData). Ids 14 and 21..31 target the party (BattleScene.isAllySkill).
# tier = effectIndex -> BattleScene.effectSpriteIds[tier] (1..6 = animations 13..18), slot =
# effectSequence; power -1 = supportive; energy = energyCost; allt = scope, 1 = all targets;
# status = inflicts, 1 = damage over time (count = poisonPercent % of max HP), 2 = stun;
# turns = statusTurns; cost = attackBoost, rng = defenseBoost; flags = cleanse; field = fieldUse,
# 1 = usable on the map; revive = revives, 1 = may target a fallen ally; flash = flashes.
# ---------------------------------------------------------------------------------------------

SKILLS = {}


def skill(sid, name, desc, level, tier=1, slot=0, cost=0, value=0, count=0, turns=0, flags=0,
          rng=0, power=-1, energy=0, allt=0, status=0, field=0, revive=0, flash=0):
    SKILLS[sid] = (name, desc, level, tier, slot, cost, value, count, turns, flags, rng, power,
                   energy, allt, status, field, revive, flash)


skill(1, "剑气", "以剑气伤一名敌人。", 1, tier=1, power=40, energy=10)
skill(2, "横扫千军", "攻击全体敌人。", 2, tier=2, power=25, energy=20, allt=1, flash=1)
skill(3, "毒刃", "使敌人中毒三回合。", 2, tier=3, power=10, energy=15, status=1, count=10, turns=3)
skill(4, "定身咒", "使敌人两回合不能行动。", 3, tier=4, slot=1, power=5, energy=15, status=2, turns=2)
skill(14, "回春术", "恢复一名同伴的体力。", 1, tier=5, value=60, energy=10, field=1)
skill(21, "金刚诀", "三回合内提升一名同伴的攻击。", 3, tier=6, cost=50, turns=3, energy=10)
skill(22, "铁壁诀", "三回合内提升全队的防御。", 1, tier=6, slot=1, rng=20, turns=3, energy=20, allt=1)
skill(23, "清心诀", "解除一名同伴的中毒和定身。", 1, tier=5, slot=1, flags=1, energy=8)
skill(24, "起死回生", "救活倒下的同伴。", 3, tier=5, value=100, energy=30, revive=1, field=1)
skill(25, "甘霖", "恢复全队的体力。", 2, tier=5, slot=1, value=40, energy=25, allt=1, field=1)


def skill_bin():
    recs = []
    for sid in range(max(SKILLS) + 1):
        # id 0 (the "empty slot" value) and unused ids are placeholders at level 127: never learned
        (name, desc, level, tier, slot, cost, value, count, turns, flags, rng, power, energy,
         allt, status, field, revive, flash) = SKILLS.get(sid, ("无", "", 127, 1, 0, 0, 0, 0, 0, 0, 0, 1,
                                                                  0, 0, 0, 0, 0, 0))
        recs.append(utf(name) + utf(desc) + s8(level) + s8(tier) + s8(slot) + s16(cost) + s16(value)
                    + s8(count) + s8(turns) + s8(flags) + s16(rng) + s16(power) + s16(energy)
                    + s8(allt) + s8(status) + s8(field) + s8(revive) + s8(flash))
    return table(recs)


# ---------------------------------------------------------------------------------------------
# NpcSkill.bin (FileEntry): name, battle sprite animation, min level, max level, 10 skill slots
# Rows 0..2 are the heroes, rows 3+ the enemies.
# ---------------------------------------------------------------------------------------------

JOBS = [("云飞", 10, 0, 0, [1, 14, 2, 3, 4, 21]),         # 0 hero (leader)
        ("青萝", 11, 0, 0, [14, 22, 23, 25, 24, 1]),      # 1 healer, joins on map 0
        ("石磊", 12, 0, 0, [1, 21, 3]),                   # 2 joins on map 1
        ("山狼", 30, 1, 2, [1]),                          # 3 random encounter, kill-quest target
        ("野猪", 31, 2, 3, [3]),                          # 4 random encounter (poisons)
        ("山贼头目", 32, 30, 30, [4, 1]),                 # 5 fixed battle (too strong at first)
        ("武馆教头", 31, 12, 12, [])]                     # 6 type-2 sparring battle
ENEMY_WOLF, ENEMY_BOSS, ENEMY_MASTER = 3, 5, 6


def npcskill_bin():
    recs = []
    for name, sprite, lo, hi, slots in JOBS:
        slots = slots + [0] * (10 - len(slots))            # FileEntry.skillIds has 10 bytes; 0 = empty
        recs.append(utf(name) + s16(sprite) + s8(lo) + s8(hi) + b"".join(s8(v) for v in slots))
    return table(recs)


# ---------------------------------------------------------------------------------------------
# Animations (a.bin, read by Sprite.load). Each one names its atlases (Assets.imageNames ids);
# a part is a rectangle of an atlas, a cell places parts (and may carry a hit box l,t,r,b),
# a sequence lists (cell, hold ticks) and may set motion {mask, moveX, moveY, jumpSpeed, accel}.
# ---------------------------------------------------------------------------------------------

ATLAS_SIZE = {}        # image id -> [w, h], grown to hold every part cut from it
ATLAS_COLOUR = {}      # image id -> rgb


class Anim:
    def __init__(self, flags, atlases):
        self.flags = flags
        self.atlases = atlases          # [(image id, rgb)]
        self.parts, self.cells, self.seqs = [], [], []
        for image_id, rgb in atlases:
            assert image_id != 74 and 0 <= image_id < 75
            ATLAS_COLOUR[image_id] = rgb

    def part(self, atlas, w, h, x=0, y=0):
        image_id = self.atlases[atlas][0]
        size = ATLAS_SIZE.setdefault(image_id, [1, 1])
        size[0], size[1] = max(size[0], x + w), max(size[1], y + h)
        self.parts.append((atlas, x, y, w, h))
        return len(self.parts) - 1

    def cell(self, placements=(), hitbox=None):
        """placements: (part, dx, dy) = top-left of the part relative to the sprite's anchor."""
        self.cells.append((list(placements), hitbox))
        return len(self.cells) - 1

    def seq(self, entries, motion=None):
        self.seqs.append((entries, motion))
        return len(self.seqs) - 1

    def encode(self):
        assert self.seqs, "every animation needs a sequence (units start on sequence 0)"
        b = s32(self.flags)
        b += u8(1) + u16(len(self.parts))       # parts: u16 values
        b += u8(1) + u16(len(self.cells))       # hit box values: s16
        b += u8(1) + u8(0)                      # placements: s16 part/dx/dy; sequence cells: s8
        b += u16(len(self.seqs)) + u8(0) + u8(len(self.atlases))   # motion values: s8
        b += b"".join(u16(i) for i, _ in self.atlases)
        for p in self.parts:
            b += b"".join(u16(v) for v in p)
        for placements, hitbox in self.cells:
            b += s8(1 if hitbox else 0)
            if hitbox:
                b += b"".join(s16(v) for v in hitbox)
            b += u16(len(placements))
            for part, dx, dy in placements:
                b += u8(0) + s16(part) + s16(dx) + s16(dy)
        for entries, motion in self.seqs:
            assert entries
            b += s16(len(entries)) + b"".join(s8(c) + s8(h) for c, h in entries)
            if motion:
                b += s8((motion[0] << 4) | 1) + b"".join(s8(v) for v in motion[1:])
            else:
                b += s8(0)
        return u16(0) + b                       # loadAnimation skips a u16 first


ANIMS = {}
STILL = (3, 0, 0, 0, 0)                         # motion: moveX = moveY = 0


def walker(atlas_id, rgb, w, h, speed, hitbox, flags):
    """Map walker (leader 7, monster 63): sequences 0-3 stand up/down/left/right, 4-7 walk."""
    a = Anim(flags, [(atlas_id, rgb)])
    body, nub = a.part(0, w, h), a.part(0, 4, 4)
    # a small nub shows the facing: up, down, left, right
    nubs = [(-2, -h - 4), (-2, 0), (-w // 2 - 4, -h // 2), (w // 2, -h // 2)]
    for nx, ny in nubs:
        a.cell([(body, -w // 2, -h), (nub, nx, ny)], hitbox)
    for nx, ny in nubs:                           # walking frame: body one pixel up
        a.cell([(body, -w // 2, -h - 1), (nub, nx, ny - 1)], hitbox)
    for d in range(4):
        a.seq([(d, 1)], STILL)
    for d, (mx, my) in enumerate([(0, -speed), (0, speed), (-speed, 0), (speed, 0)]):
        a.seq([(d, 4), (d + 4, 4)], (3, mx, my, 0, 0))
    return a


def build_anims():
    # 0: the messenger of the cutscene (a kind-0 unit); also BattleScene effect tier 0 (unused)
    a = Anim(0, [(73, (200, 160, 230))])
    p = a.part(0, 16, 24)
    a.cell([(p, -8, -24)], (-6, -6, 6, 0))
    a.cell([(p, -8, -25)], (-6, -6, 6, 0))
    a.seq([(0, 1)])
    a.seq([(0, 3), (1, 3)])
    ANIMS[0] = a
    # 1: script runner (kind 1), no image
    a = Anim(1, [])
    a.cell()
    a.seq([(0, 1)])
    ANIMS[1] = a
    # 2: trigger (kind 2), no image; sequence = trigger mode 0 touch, 1 talk, 2 auto, 3 flag
    a = Anim(1, [])
    a.cell()
    for _ in range(4):
        a.seq([(0, 1)])
    ANIMS[2] = a
    # 3: dialog box (cells 0-3 = dialog styles, drawn at 120,320) and tip/save box (cell 4 at 120,160)
    a = Anim(0, [(70, (40, 60, 100)), (7, (176, 128, 80))])
    box, face, tip = a.part(0, 240, 62), a.part(1, 48, 48), a.part(0, 216, 34)
    a.cell([(box, -120, -62)])
    for _ in range(3):
        a.cell([(box, -120, -62), (face, -116, -56)])
    a.cell([(tip, -108, -38)])
    a.seq([(0, 1)])
    ANIMS[3] = a
    # 4: game menu screens (cells 2,3,4,5,17 backgrounds; 6-8 portraits; 13 frame; 14-16 name
    #    plates; 18 highlighted row)
    a = Anim(0, [(67, (30, 42, 70)), (68, (90, 40, 40)), (69, (176, 128, 80)), (5, (60, 90, 60))])
    bg, frame, bar = a.part(0, 232, 290), a.part(0, 180, 190), a.part(1, 200, 28)
    face, plate = a.part(2, 48, 46), a.part(3, 54, 14)
    cells = {2: [(bg, -116, -134)], 3: [(bg, -116, -134)], 4: [(bg, -116, -134)],
             5: [(bg, -116, -134)], 17: [(bg, -116, -134)], 13: [(frame, -90, -90)],
             6: [(face, 0, 0)], 7: [(face, 0, 0)], 8: [(face, 0, 0)],
             14: [(plate, 0, 0)], 15: [(plate, 0, 0)], 16: [(plate, 0, 0)], 18: [(bar, -100, 0)]}
    for i in range(19):
        a.cell(cells.get(i, []))
    a.seq([(0, 1)])
    ANIMS[4] = a
    # 5: shop (cell 2 background, cell 3 highlighted row)
    a = Anim(0, [(71, (40, 58, 40)), (68, (90, 40, 40))])
    bg, bar = a.part(0, 232, 290), a.part(1, 200, 28)
    for cell in ([], [], [(bg, -116, -134)], [(bar, -100, 0)]):
        a.cell(cell)
    a.seq([(0, 1)])
    ANIMS[5] = a
    # 6: battle frame (0 bottom at 120,320; 1 top at 120,0; 3 result/shop panel at 120,160;
    #    4-6 member panels at 12+id*72,247)
    a = Anim(0, [(72, (32, 32, 48)), (6, (48, 48, 80))])
    bottom, top, panel, member = a.part(0, 240, 92), a.part(0, 240, 30), a.part(0, 200, 160), a.part(1, 70, 70)
    for cell in ([(bottom, -120, -92)], [(top, -120, 0)], [], [(panel, -100, -80)],
                 [(member, 0, 0)], [(member, 0, 0)], [(member, 0, 0)]):
        a.cell(cell)
    a.seq([(0, 1)])
    ANIMS[6] = a
    # 7: the leader, 16x24, walks 4 px a frame; flags 2 = stops at other sprites' hit boxes
    ANIMS[7] = walker(60, (40, 90, 220), 16, 24, 4, (-6, -8, 6, 0), 2)
    # 10-12: heroes in battle (13 sequences: 0 idle, 1 attack, 2 hit, 3 poisoned, 4 down,
    #        5 victory, 6 active, 7 aiming, 8 spare, 9 stunned, 10 cast/use, 11 down+chosen, 12 pose)
    for aid, (atlas, rgb) in {10: (63, (60, 110, 230)), 11: (62, (230, 120, 170)),
                              12: (47, (170, 110, 60))}.items():
        a = Anim(0, [(atlas, rgb)])
        body, lying, tall = a.part(0, 24, 32), a.part(0, 32, 12), a.part(0, 24, 36)
        stand = a.cell([(body, -12, -32)])
        breathe = a.cell([(body, -12, -31)])
        lunge = a.cell([(body, -24, -32)])         # toward the enemies on the left
        hit = a.cell([(body, -8, -30)])
        down = a.cell([(lying, -16, -12)])
        cast = a.cell([(tall, -12, -36)])
        jump = a.cell([(body, -12, -40)])
        empty = a.cell([])
        for entries in ([(stand, 6), (breathe, 6)], [(lunge, 3), (lunge, 3), (stand, 2)],
                        [(hit, 3), (hit, 3)], [(hit, 4), (stand, 4)], [(down, 4)],
                        [(jump, 3), (stand, 3), (jump, 3)], [(stand, 3), (jump, 3)],
                        [(lunge, 4), (stand, 4)], [(stand, 1)], [(hit, 6), (stand, 6)],
                        [(cast, 3), (cast, 3), (stand, 2)], [(down, 4), (empty, 4)], [(jump, 6)]):
            a.seq(entries)
        ANIMS[aid] = a
    # 13-18: skill effects (2 sequences each, drawn at the target's feet)
    for aid, (atlas, rgb) in {13: (59, (255, 240, 120)), 14: (30, (255, 150, 50)),
                              15: (53, (120, 230, 120)), 16: (28, (180, 100, 230)),
                              17: (11, (100, 220, 230)), 18: (10, (230, 230, 230))}.items():
        a = Anim(0, [(atlas, rgb)])
        small, big = a.part(0, 16, 16), a.part(0, 28, 28)
        c0, c1 = a.cell([(small, -8, -40)]), a.cell([(big, -14, -46)])
        a.seq([(c0, 2), (c1, 2), (c0, 2), (c1, 2)])
        a.seq([(c1, 3), (c0, 3), (c1, 3)])
        ANIMS[aid] = a
    # 30-32: enemies in battle (5 sequences: 0 idle, 1 attack, 2/3 hit, 4 targeted)
    for aid, (atlas, rgb, w, h) in {30: (65, (150, 150, 160), 32, 24), 31: (66, (180, 100, 40), 32, 28),
                                    32: (29, (120, 20, 20), 40, 40)}.items():
        a = Anim(0, [(atlas, rgb)])
        body = a.part(0, w, h)
        idle = a.cell([(body, -w // 2, -h)])
        idle2 = a.cell([(body, -w // 2, -h + 1)])
        lunge = a.cell([(body, -w // 2 + 10, -h)])  # toward the party on the right
        hit = a.cell([(body, -w // 2 - 4, -h)])
        empty = a.cell([])
        for entries in ([(idle, 6), (idle2, 6)], [(lunge, 3), (lunge, 3), (idle, 2)],
                        [(hit, 3), (hit, 3)], [(hit, 3), (hit, 3)], [(idle, 3), (empty, 3)]):
            a.seq(entries)
        ANIMS[aid] = a
    # 63: roaming monster on the map (chases within 90 px, walks 2 px a frame)
    ANIMS[63] = walker(64, (200, 40, 40), 16, 16, 2, (-6, -6, 6, 0), 0)
    # 67: people and things you examine (kind 67); the sequence picks the look:
    #     0 villager, 1 chest, 2 hunter/master, 3 青萝, 4 stone (stele, well), 5 bandit
    a = Anim(0, [(61, (230, 200, 60)), (3, (140, 90, 40)), (1, (60, 170, 90)),
                 (4, (150, 150, 150)), (2, (110, 30, 30))])
    person_hit = (-8, -10, 8, 0)
    looks = [(0, 16, 24), (1, 20, 14), (0, 20, 28), (2, 16, 24), (3, 24, 20), (4, 20, 28)]
    for atlas, w, h in looks:
        p = a.part(atlas, w, h)
        a.cell([(p, -w // 2, -h)], person_hit)
        a.cell([(p, -w // 2, -h + 1)], person_hit)
    for n in range(len(looks)):
        a.seq([(2 * n, 8), (2 * n + 1, 8)])
    ANIMS[67] = a


def a_bin():
    count = 68                                   # > every id used (up to 67)
    entries = []
    for i in range(count):
        entries.append(ANIMS[i].encode() if i in ANIMS else ("alias", 1))
    data = pack(entries)
    assert struct.unpack(">H", data[:2])[0] == count
    return data


# ---------------------------------------------------------------------------------------------
# Maps (p0.bin entry = map id): 4 layers of 16x16 cells; layer 3 = collision (bytes, 1 = wall)
# ---------------------------------------------------------------------------------------------

class Grid:
    def __init__(self, cols, rows):
        assert cols >= 16 and rows >= 21         # larger than the 240x320 screen
        self.cols, self.rows = cols, rows
        self.ground = [[1] * cols for _ in range(rows)]   # tile 1 of layer 0's image
        self.upper = [[0] * cols for _ in range(rows)]
        self.fore = [[0] * cols for _ in range(rows)]
        self.solid = [[0] * cols for _ in range(rows)]
        self.rect(0, 0, cols, 1)
        self.rect(0, rows - 1, cols, 1)
        self.rect(0, 0, 1, rows)
        self.rect(cols - 1, 0, 1, rows)

    def rect(self, c, r, w, h, solid=1, drawn=True):
        for y in range(r, r + h):
            for x in range(c, c + w):
                self.solid[y][x] = solid
                self.upper[y][x] = 1 if (drawn and solid) else 0

    def gap(self, c, r, w=1, h=1):
        """An opening that is drawn as ground but stays solid (the map edge)."""
        for y in range(r, r + h):
            for x in range(c, c + w):
                self.upper[y][x] = 0

    def encode(self):
        b = u8(4)
        for layer, cell in ((self.ground, s16), (self.upper, s16), (self.fore, s16), (self.solid, s8)):
            b += s8(0) + s16(self.cols) + s16(self.rows) + s8(16) + s8(16)
            b += b"".join(cell(v) for row in layer for v in row)
        return b


def map0():
    g = Grid(24, 28)                  # 384 x 448 px: the village
    g.gap(11, 0, 2)                   # the north gate (the door trigger stands inside it)
    g.rect(2, 3, 4, 3)                # a house in the north-west
    g.rect(1, 19, 8, 1)               # the monster pen in the south-west ...
    g.rect(8, 19, 1, 8)
    g.rect(8, 22, 1, 2, solid=0)      # ... with an opening in its east fence
    for x, y in ((1, 9), (2, 9), (3, 9), (1, 10), (2, 10), (3, 10)):
        g.fore[y][x] = 1              # a tree crown drawn over the sprites (layer 2)
    return g


def map1():
    g = Grid(16, 24)                  # 256 x 384 px: the mountain road
    g.gap(7, 23, 2)                   # the way back south
    g.rect(1, 1, 4, 4)                # rocks around the cave (-> map 6)
    g.rect(11, 1, 4, 4)               # the old temple (-> map 11)
    for x, y in ((4, 10), (11, 10), (3, 17), (12, 17)):
        g.rect(x, y, 1, 1)            # trees
    return g


def small_map():
    g = Grid(16, 21)                  # 256 x 336 px: the cave (6); the temple (11) shares it
    g.gap(7, 20, 2)
    g.rect(3, 5, 2, 2)
    g.rect(11, 5, 2, 2)
    return g


# ---------------------------------------------------------------------------------------------
# Scenes (c.bin entry = map id): actors and scripts
# ---------------------------------------------------------------------------------------------
# Script commands are lists [opcode, operands...]; names of actors and labels are resolved when
# the scene is built. Helpers for the common forms:

def SAY(name, text, style=0): return [9, ("text", name), ("text", text), style, 0]   # dialog box
def TIP(text): return [9, ("text", ""), ("text", text), 0, 1]                          # tip
def NOTICE(text): return [9, ("text", ""), ("text", text), 0, 2]                       # full screen
def SET(var, value): return [0, var, 0, 0, value, 0]                                   # var = value
def SETV(var, var2): return [0, var, 0, 1, 0, var2]                                    # var = var[var2]
def CALC(var, op, value): return [0, var, op, 0, value, 0]                             # var op= value
# if var REL value (0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=) go on, else jump to the label
def IF(var, rel, value, label): return [1, var, rel, 0, value, 0, ("label", label)]
def IFV(var, rel, var2, label): return [1, var, rel, 1, 0, var2, ("label", label)]
def GOTO(label, op=2): return [op, ("label", label)]                                   # op 2, 5 or 6
def LABEL(name): return ("labelhere", name)
END = [7]

EQ, NE, GE = 4, 5, 3


class Scene:
    """Kind-1 script units come first (actor i owns script group i), so that op 8, which treats
    the running group's index as an actor index, acts on the script's own unit."""

    def __init__(self, map_id, preload):
        self.map_id, self.preload = map_id, preload
        self.scripts = []             # (name, commands, next unit)
        self.objects = []             # (name, kind, seq, flags, x, y, box, slots)
        self.cutscenes = []           # (duration, [(actor name, [(frame, seq, x, y, flags)])])

    def script(self, name, commands, then=None):
        self.scripts.append((name, commands, then))

    def obj(self, name, kind, seq, x, y, box=(0, 0, 0, 0), slots=(), flags=0):
        self.objects.append((name, kind, seq, flags, x, y, box, list(slots)))

    def cutscene(self, duration, tracks):
        self.cutscenes.append((duration, tracks))

    def index(self):
        names = [s[0] for s in self.scripts] + [o[0] for o in self.objects]
        assert len(names) == len(set(names)), names
        return {n: i for i, n in enumerate(names)}

    def encode(self):
        idx = self.index()
        ref = lambda v: -1 if v is None else (idx[v] if isinstance(v, str) else v)
        records = []
        for name, commands, then in self.scripts:          # kind 1, dormant (flag 8)
            records.append((1, 0, 8, 0, 0, (0, 0, 0, 0), [ref(then)]))
        for name, kind, seq, flags, x, y, box, slots in self.objects:
            assert kind in self.preload
            records.append((kind, seq, flags, x, y, box, [ref(s) for s in slots]))
        b = s8(0)                                          # no header bytes
        b += u16(len(self.preload)) + b"".join(u16(a) for a in self.preload)
        b += u16(len(records))
        for kind, seq, flags, x, y, box, slots in records:
            rec = (s8(kind) + s8(seq) + u32(flags) + u8(0) + u8(2 * len(slots)) + u16(x) + u16(y)
                   + b"".join(s16(v) for v in box) + b"".join(s16(v) for v in slots))
            b += u16(len(rec) - 4) + rec                   # L = record size - 6
        b += s8(len(self.cutscenes))
        for duration, tracks in self.cutscenes:
            b += s16(duration) + s8(len(tracks))
            for actor, keys in tracks:
                # keys start at frame 0 (Unit.applyKeyframe loops forever before the first key),
                # rise strictly and end before the duration
                assert keys[0][0] == 0 and all(k[0] < duration for k in keys)
                assert all(a[0] < b[0] for a, b in zip(keys, keys[1:]))
                b += s16(idx[actor]) + s8(len(keys))
                for frame, seq, x, y, flags in keys:       # 10-byte key
                    b += s16(frame) + s16(seq) + u8(0) + s16(x) + s16(y) + s8(flags)
        b += s8(len(self.scripts))
        for name, commands, then in self.scripts:
            cmds, labels = [], {}
            for c in commands:
                if isinstance(c, tuple):
                    labels[c[1]] = len(cmds)
                else:
                    cmds.append(c)
            cmds.append([-1])                              # the last command is never run
            labels.setdefault("end", len(cmds) - 1)
            b += s16(idx[name]) + s16(len(cmds))
            for c in cmds:
                ops = []
                for v in c[1:]:
                    if isinstance(v, tuple) and v[0] == "text":
                        v = T(v[1])
                    elif isinstance(v, tuple) and v[0] == "label":
                        v = labels[v[1]] - 1               # execution goes on at target + 1
                    elif isinstance(v, tuple) and v[0] == "actor":
                        v = idx[v[1]]
                    ops.append(v)
                b += s8(c[0]) + s8(len(ops)) + b"".join(s16(v) for v in ops)
        return b


def A(name): return ("actor", name)


TALK_BOX = (-20, -28, 20, 14)        # box that the leader must overlap to talk (kind 67)
LEADER_BOX = (-8, -16, 8, 0)
MUSIC = 1                            # sd.bin track of the maps

HERB, GOLD_INGOT, SCROLL, LETTER, LINGZHI = GID["草药"], GID["金元宝"], GID["铸剑图谱"], GID["书信"], GID["灵芝"]


def scene0():
    """The village (map 0, 384x448 px). From the start (192,408): the cutscene trigger is east
    (352,408); the wolf pen south-west (opening at x 128-143, y 352-383); the vendors stand in a
    row at y 264 (smith 48, doctor 112, stele 192, grocer 288); the well at (320,336); the
    hunter, elder and 青萝 at y 144 (x 96, 192, 288); the sparring master (96,208), the child
    (240,208); the bandit (288,64) and the chest (344,72) in the north; the gate to map 1 at
    (192,36)."""
    s = Scene(0, [0, 1, 2, 7, 63, 67])
    # --- scripts (actors 0..) ---
    # auto-run on every entry: fade in, encounter levels 1-3, map tune; on a new game chain to
    # the welcome script (op 8)
    s.script("intro", [[11, 0], [23, 1, 3], [21, MUSIC, 0],
                       IF(20, EQ, 0, "end"), [8, A("welcome")], LABEL("end"), END])
    s.script("welcome", [[25, 192, 408],
                         SAY("旁白", "云飞，今天是你下山历练的日子。^先去村子北边拜见村长吧。"),
                         [12, A("chest_box"), 0], TIP("东北角有一只宝箱"), [12, A("leader"), 0],
                         NOTICE("方向键行走，5键交谈。^左软键：菜单  右软键：商城^7键：任务  9键：合成^"
                                "石碑前可以保存。"),
                         SET(20, 1)])
    # the elder: dialog with speaker and portrait, notice, tip, variables, if and goto
    s.script("elder", [CALC(21, 1, 1),                                   # var21 += 1 (talks)
                       IF(22, EQ, 0, "again"),                           # first talk?
                       SET(22, 1),
                       SAY("村长", "云飞啊，北山的山贼又出来作乱了。", 1),
                       SAY("村长", "青萝就在村子东边，^你去见见她吧。^她会和你一起下山。", 1),
                       [14, 2, 0, 0],                                    # accept plain quest 2
                       NOTICE("十年前，山贼占据了北山。^村里的人从此不敢上山。^"
                              "如今，轮到你了。"),
                       TIP("接受任务：拜见青萝"),
                       GOTO("end", 5),
                       LABEL("again"), [3],                                # label marker (op 3)
                       CALC(21, 5, 3),                                   # var21 = var21 mod 3
                       IF(21, NE, 0, "plain"),
                       SAY("村长", "累了就去石碑那里歇歇，^记得保存。", 1),
                       GOTO("end", 6),
                       LABEL("plain"), [4],                                # label marker (op 4)
                       SAY("村长", "路上小心。")])
    # the hunter: accepts the kill and the collect quest, later completes them (ops 14, 15)
    s.script("hunter", [IF(31, EQ, 0, "back"),
                        SAY("猎户", "山狼越来越多了，帮我除掉两只吧。^我娘病了，还需要三株草药。"),
                        [14, 0, 2, ENEMY_WOLF],                          # kill quest: 2 wolves
                        [14, 1, 1, HERB],                                # collect quest: 3 herbs
                        SET(31, 1),
                        TIP("接受任务：除狼患 采草药"),
                        GOTO("end"),
                        LABEL("back"),
                        IFV(3, EQ, 1, "herbs"),                          # var3 = quest 0 ready
                        IF(32, EQ, 0, "herbs"),
                        [15, 0], SET(32, 1),
                        SAY("猎户", "狼患除了，多谢！^这个金元宝你收下。"),
                        [16, GOLD_INGOT],
                        LABEL("herbs"),
                        IFV(4, EQ, 1, "notyet"),                         # var4 = quest 1 ready
                        IF(33, EQ, 0, "notyet"),
                        [15, 1], SET(33, 1),                            # (a take would wait for
                                                                         # herbs sold meanwhile)
                        SAY("猎户", "草药够了，这两颗灵芝送你。"),
                        [16, LINGZHI], [16, LINGZHI],
                        GOTO("end"),
                        LABEL("notyet"),
                        SAY("猎户", "按7键可以看任务。")])
    # 青萝: gives and takes an item, joins the party (26), level set (27), completes quest 2
    s.script("qingluo", [IF(34, EQ, 0, "end"),
                         SAY("青萝", "你就是云飞？这封信先替我收着。", 2),
                         [16, LETTER],
                         SAY("青萝", "……算了，信还是我自己带着吧。^我跟你一起下山！", 2),
                         [17, LETTER],
                         [26, 1, 0], [27, 1, 3],
                         [14, 2, 0, 0], [15, 2],                       # quest 2 done (accepted first)
                         TIP("青萝加入了队伍"),
                         SET(34, 1),
                         [24, A("qingluo_npc"), 0, 0]])                 # she leaves the map
    # the chest: two items once, then it is hidden (kind 67 + flag 16 is remembered per map)
    s.script("chest", [[16, GOLD_INGOT], [16, SCROLL], [24, A("chest_box"), 0, 0]])
    s.script("stele", [SAY("石碑", "石碑上刻着：江湖路远，常存记忆。"), [28]])
    s.script("smith", [SAY("铁匠", "好兵器，好护具，看看吧。"), [18, 0, 1, 10]])
    s.script("doctor", [IF(35, EQ, 0, "shop"),
                        SAY("药师", "送你一张百草丸的方子。"), [19, GID["百草丸"]], SET(35, 1),
                        LABEL("shop"), [18, 1, 1, 10]])
    s.script("grocer", [SAY("货郎", "草药铁矿，图谱书信，样样都有。"), [18, 2, 1, 10]])
    s.script("well", [SAY("旁白", "井底好像有光。^按5键往下看。"), [10, 7],
                      [13, 0, 6], [13, 1, 12], TIP("什么也没有。")])
    s.script("bandit", [SAY("山贼头目", "此路是我开！^小子，拿命来！", 1), [22, 1, 1, 1, ENEMY_BOSS]])
    s.script("master", [SAY("教头", "来切磋切磋，输了也不要紧。"), [22, 2, 2, 1, ENEMY_MASTER]])
    s.script("monster", [[22, 0, 0, 0]])                                # random group (window)
    s.script("north_gate", [[11, 1], [20, 1, 128, 330]])                # fade out, to map 1
    s.script("after_cut", [[12, A("leader"), 1],
                           SAY("信使", "急报！山贼又下山了，^大家小心！"),
                           [24, A("messenger"), 0, 0], [24, A("cut_trigger"), 0, 0]])
    s.script("child", [SAY("小童", "刚才那人跑得好快！")])
    # --- things on the map ---
    s.obj("leader", 7, 1, 192, 424, LEADER_BOX)
    s.obj("auto", 2, 2, 8, 8, slots=[None, "intro"])
    s.obj("elder_npc", 67, 0, 192, 144, TALK_BOX, ["elder"], flags=32)
    s.obj("hunter_npc", 67, 2, 96, 144, TALK_BOX, ["hunter"], flags=32)
    s.obj("qingluo_npc", 67, 3, 288, 144, TALK_BOX, ["qingluo"], flags=32)
    s.obj("child_npc", 67, 0, 240, 208, TALK_BOX, ["child"], flags=32)
    s.obj("master_npc", 67, 2, 96, 208, TALK_BOX, ["master"], flags=32)
    s.obj("chest_box", 67, 1, 344, 72, TALK_BOX, ["chest"])                 # no re-arm: once
    s.obj("bandit_npc", 67, 5, 288, 64, TALK_BOX, ["bandit"], flags=32)
    s.obj("stele_npc", 67, 4, 192, 264, TALK_BOX, ["stele"], flags=32)
    s.obj("smith_npc", 67, 0, 48, 264, TALK_BOX, ["smith"], flags=32)
    s.obj("doctor_npc", 67, 0, 112, 264, TALK_BOX, ["doctor"], flags=32)
    s.obj("grocer_npc", 67, 0, 288, 264, TALK_BOX, ["grocer"], flags=32)
    s.obj("well_npc", 67, 4, 320, 336, TALK_BOX, ["well"], flags=32)
    # slot 1: 0 = battle on touch. The box must overlap the leader's for every distance up to
    # 20 px (Unit.chase engages, and stops walking, within 20 px)
    s.obj("wolf", 63, 1, 64, 392, (-16, -24, 16, 8), ["monster", 0])
    s.obj("gate", 2, 0, 192, 36, (-16, -20, 16, 6), [None, "north_gate"])
    s.obj("cut_trigger", 2, 0, 352, 408, (-16, -16, 16, 16), [None, "messenger"])
    s.obj("messenger", 0, 0, 352, 40, slots=["messenger", "after_cut"], flags=8 | 16)
    # the cutscene: the messenger runs down the east side while the child hops around
    s.cutscene(60, [("messenger", [(0, 1, 352, 40, 0), (40, 1, 352, 368, 0), (59, 0, 352, 368, 0)]),
                    ("child_npc", [(0, 0, 240, 208, 0), (20, 0, 288, 208, 0), (40, 0, 288, 240, 0),
                                   (59, 0, 240, 208, 0)])])
    return s


def scene1():
    s = Scene(1, [1, 2, 7, 67])
    s.script("intro", [[11, 0], [23, 1, 3], [21, MUSIC, 0]])
    s.script("south_gate", [[11, 1], [20, 0, 192, 72]])                 # back to map 0
    # joins only after 青萝 (var34), so battle slot i is always hero i (see the report on
    # BattleScene.handleRewardInput, which initialises a levelled member by slot, not hero id)
    s.script("shilei", [IF(36, EQ, 0, "end"),
                        IF(34, NE, 0, "alone"),
                        SAY("石磊", "你们要去闯荡江湖？带上我吧！", 3),
                        [26, 2, 0], [27, 2, 2], TIP("石磊加入了队伍"), SET(36, 1),
                        [24, A("shilei_npc"), 0, 0], GOTO("end"),
                        LABEL("alone"),
                        SAY("石磊", "一个人闯江湖？先去村里找个伙伴吧。")])
    # the two story gates: set the variable to var1, then enter map 6 / map 11
    s.script("cave", [SAY("旁白", "洞里传来女子的歌声……^进去看看。"),
                      SETV(110, 1), [11, 1], [20, 6, 128, 280]])
    s.script("temple", [SAY("旁白", "古庙的门虚掩着……^进去看看。"),
                        SETV(122, 1), [11, 1], [20, 11, 128, 280]])
    s.script("hermit", [SAY("隐士", "年轻人，江湖路远。^你的故事暂告一段落。", 1), [29]])
    s.script("stele", [SAY("石碑", "山路石碑：前方山洞与古庙。"), [28]])
    s.obj("leader", 7, 0, 128, 330, LEADER_BOX)
    s.obj("auto", 2, 2, 8, 8, slots=[None, "intro"])
    s.obj("gate", 2, 0, 128, 360, (-24, -8, 24, 8), [None, "south_gate"])
    s.obj("shilei_npc", 67, 2, 64, 224, TALK_BOX, ["shilei"], flags=32)
    s.obj("cave_door", 2, 1, 48, 88, (-20, -8, 20, 12), [None, "cave"], flags=32)
    s.obj("temple_door", 2, 1, 208, 88, (-20, -8, 20, 12), [None, "temple"], flags=32)
    s.obj("hermit_npc", 67, 0, 128, 56, TALK_BOX, ["hermit"], flags=32)
    s.obj("stele_npc", 67, 4, 176, 224, TALK_BOX, ["stele"], flags=32)
    return s


def gate_scene(map_id, back_x, who, line):
    s = Scene(map_id, [1, 2, 7, 67])
    s.script("intro", [[11, 0], [21, MUSIC, 0]])
    s.script("door", [[11, 1], [20, 1, back_x, 120]])
    s.script("talk", [SAY(who, line, 1)])
    s.obj("leader", 7, 0, 128, 280, LEADER_BOX)
    s.obj("auto", 2, 2, 8, 8, slots=[None, "intro"])
    s.obj("door_trigger", 2, 0, 128, 314, (-24, -6, 24, 4), [None, "door"])
    s.obj("npc", 67, 3 if map_id == 6 else 4, 128, 160, TALK_BOX, ["talk"], flags=32)
    return s


SCENES = {0: scene0(), 1: scene1(), 6: gate_scene(6, 48, "神秘女子", "你终于来了。"),
          11: gate_scene(11, 208, "老僧", "施主，请回吧。")}
MAPS = {0: map0(), 1: map1(), 6: small_map(), 11: ("alias", 6)}   # 11 reuses 6's layout
MAP_COUNT = 12                      # pack entries 0..11; maps 2-5 and 7-10 are not shipped

# Tile images per Assets.mapTilesets row {layer0, layer1, layer2} -> Assets.tileNames
TILE_NAMES = ["t_g.png", "ye_1.png", "sn_2.png", "sn_1.png", "sd2.png", "sd.png", "leit.png",
              "cz2.png", "cz1.png", "c_w.png", "c_d.png"]
STAGE = {0: (8, 7, 7), 1: (1, 0, 1), 6: (10, 9, 9), 11: (1, 0, 1)}
TILE_COLOUR = {"cz1.png": (90, 150, 70), "cz2.png": (110, 80, 50), "ye_1.png": (60, 110, 60),
               "t_g.png": (100, 100, 100), "c_d.png": (70, 60, 60), "c_w.png": (40, 30, 30)}

# Assets.imageNames (atlas files), by id
IMAGE_NAMES = ["jt.png", "xiz.png", "sn_w.png", "bq.png", "y_z.png", "guai.png", "zg.png", "xh.png",
               "mw.png", "xz_2.png", "xz.png", "yw.png", "xj.png", "sb.png", "lm.png", "c_k.png",
               "cyj.png", "tj.png", "lt.png", "sz.png", "j_2.png", "jiet.png", "shu_2.png",
               "shu_1.png", "c_z2.png", "cz_2.png", "zhangm.png", "y_z1.png", "j_t1.png", "t1.png",
               "daos.png", "chengd.png", "bif.png", "yaoh.png", "shib1.png", "yinh1.png",
               "jians.png", "shoum.png", "huom.png", "shuim.png", "cyj_z.png", "shuj.png",
               "hua.png", "zhuang.png", "ying.png", "ck_z.png", "long.png", "lang.png", "c_2.png",
               "c_1.png", "c_g.png", "c_f.png", "t6.png", "t5.png", "t3.png", "t4.png", "t7.png",
               "t8.png", "t2.png", "t0.png", "ln_p1.png", "g.png", "xw_p1.png", "lx_p1.png",
               "nf.png", "xf.png", "lf.png", "caidan1.png", "caidan2.png", "zhurentouxiang.png",
               "caidan5.png", "caid4.png", "caidan6.png", "datou.png", "waker.gif"]


# ---------------------------------------------------------------------------------------------
# Sound (sd.bin entry = track): tiny Standard MIDI Files, format 0
# ---------------------------------------------------------------------------------------------

def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def midi(notes, program):
    ev = b"\x00" + bytes([0xC0, program])
    for note in notes:
        ev += b"\x00" + bytes([0x90, note, 0x60]) + vlq(96) + bytes([0x80, note, 0x00])
    ev += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(ev)) + ev)


TRACKS = [midi([60, 64, 67, 72, 67, 64], 0),      # 0 title tune
          midi([57, 60, 64, 60, 62, 59], 73)]     # 1 map tune


# ---------------------------------------------------------------------------------------------

def check():
    """Crash conditions of the readers (notes/resources.md section 15) that the tables must meet."""
    assert len(TASKS) >= 1 and 0 not in SKILLS and len(JOBS) >= 4
    for sid, sk in SKILLS.items():
        tier, slot = sk[3], sk[4]
        assert 1 <= tier <= 6 and slot < len(ANIMS[12 + tier].seqs), sid   # effects 13..18
    for name, sprite, lo, hi, slots in JOBS[3:]:
        assert sprite not in (0, 1, 2, 7, 19, 20, 63, 67) and len(ANIMS[sprite].seqs) >= 5
        assert 0 < lo <= hi < 60 and all(SKILLS[k][13] == 0 for k in slots)  # no area skills
    for name, sprite, lo, hi, slots in JOBS[:3]:
        assert len(ANIMS[sprite].seqs) >= 13 and any(SKILLS[k][2] <= 1 for k in slots)
    for scene in SCENES.values():
        idx = scene.index()
        for name, kind, seq, flags, x, y, box, slots in scene.objects:
            assert seq < len(ANIMS[kind].seqs), name
            need = {2: [1], 67: [0], 63: [0], 19: [0], 20: [0]}.get(kind, [])
            assert all(slots[k] is not None for k in need), name
        for name, commands, then in scene.scripts:
            for c in commands:
                if isinstance(c, list) and c[0] == 9:
                    assert c[3] < len(ANIMS[3].cells) - 1          # cell 4 is the tip box
                if isinstance(c, list) and c[0] == 22:
                    assert 0 <= c[1] <= 2 and len(c) >= 4 + (c[3] if c[2] else 0)


def main():
    os.makedirs(OUT, exist_ok=True)
    build_anims()
    check()
    scenes = {i: SCENES[i].encode() for i in SCENES}       # fills the text table first
    write("help.txt", help_txt([HELP, ABOUT]))
    write("s.bin", u16(len(TEXTS)) + b"".join(utf(t) for t in TEXTS))
    write("goods.bin", goods_bin())
    write("task.bin", task_bin())
    write("Skill.bin", skill_bin())
    write("NpcSkill.bin", npcskill_bin())
    # c.bin: sizes come from packEntrySize, so no aliases; maps not shipped are empty entries
    write("c.bin", pack([scenes.get(i, b"") for i in range(MAP_COUNT)]))
    write("p0.bin", pack([(MAPS[i] if isinstance(MAPS[i], tuple) else MAPS[i].encode())
                          if i in MAPS else ("alias", 0) for i in range(MAP_COUNT)]))
    write("a.bin", a_bin())
    write("sd.bin", pack(TRACKS))
    tiles = sorted({TILE_NAMES[t] for m in MAPS for t in STAGE[m]})
    for name in tiles:
        write(name, png(16, 16, TILE_COLOUR[name]))
    for image_id in sorted(ATLAS_SIZE):
        w, h = ATLAS_SIZE[image_id]
        write(IMAGE_NAMES[image_id], png(w, h, ATLAS_COLOUR[image_id]))
    for name, size in written:
        print("%-24s %6d bytes" % (name, size))


if __name__ == "__main__":
    main()
