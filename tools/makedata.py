#!/usr/bin/env python3
"""Placeholder data for the Battlefield (128x128) build -- see shared/notes/data-files.md.
Writes bin.dat game.dat story.dat item.dat m.dat 0.rts t.png sys.png trans.png 4.mid 8.mid into OUT
(argv[1], default ../src/main/resources next to this script) and re-parses every file with a mirror
of the Java loaders, then checks the fixed indexes and cross references the program relies on.

The world: bank 0 (16x16, no enemies) is where a new game starts; its start script shows the intro,
hands out items, skills and experience; its chest holds a rune and a gem; its "victory" script runs
when the first turn ends (no enemies left), adds Ann to the party and warps to bank 1. Bank 1 (16x8)
has an NPC that the start script pans to and lets speak, a second chest, and a battle against a bat and
a slime whose victory script gives experience and an item. Images are blank blocks of colour."""
import sys, os, struct, zlib
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                       '..', 'src', 'main', 'resources')
GLYPHS = list("ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'")
def T(s):  # engine text: glyph i -> byte i+1, space -> 0
    return bytes(0 if c == ' ' else GLYPHS.index(c) + 1 for c in s)
def L(s, mask=0xFF):  # length-prefixed name
    b = T(s); assert len(b) <= mask; return bytes([len(b)]) + b
def sh(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def u24(v): return v.to_bytes(3, 'big')
def bits(*fields):  # pack (value, width) big-endian into bytes
    n = sum(w for _, w in fields); acc = 0
    for v, w in fields: assert 0 <= v < (1 << w); acc = (acc << w) | v
    assert n % 8 == 0; return acc.to_bytes(n // 8, 'big')
def png(w, h, color):  # color(x, y) -> RGBA; blank blocks only. Rows after the first use filter 2 (Up)
    rows = []; prev = None
    for y in range(h):
        cur = b''.join(bytes(color(x, y)) for x in range(w))
        rows.append(b'\0' + cur if prev is None else b'\2' + bytes((a - b) & 255 for a, b in zip(cur, prev)))
        prev = cur
    ck = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + ck(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) +
            ck(b'IDAT', zlib.compress(b''.join(rows), 9)) + ck(b'IEND', b''))
def solid(rgba): return lambda x, y: rgba

# ================= ids shared by the tables below =================
# items (item.dat order); item 10 is given x3 by startNewGame (addItem(10,3))
SWORD, BOW, TUNIC, MAIL, RUBY, BOLT_SCROLL, HEAL_SCROLL, ETHER, GEM, ELIXIR, POTION = range(11)
BOLT, HEAL = 0, 1                      # skills (Skill.entries)
STRIDE, FOCUS = 0, 1                   # talents (Talent.talents)
BAT, SLIME = 0, 1                      # enemies (Monster.pool)
ANN, BEN, CID, DEE = 0, 1, 2, 3        # heroes (unitRoster); the party starts as 3, 1, 2
FACE = {ANN: 6, BEN: 0, CID: 4, DEE: 5, 'npc': 2, 'help': 1}   # faces 0/4/5/6 are the code's presets
F_INTRO, F_NPC, F_WON = 1, 2, 3        # script flags
F_BAT, F_SLIME = 40, 41                # monster flag6 (dead = flag set after opcode 0x8C)
F_CHEST0, F_CHEST1 = 100, 101          # chest flags
FLAGS = 512
D_NPC, D_LEAVE, D_JOIN, D_HELP_ITEMS, D_HELP_SKILLS, D_HELP_STATUS, D_SPARE, D_HELP_TALENTS, D_INTRO, \
    D_VICTORY, D_TALENT0, D_TALENT1 = range(12)       # story.dat records; 3,4,5,7 (help on the menu's Items, Spells, Status, Talents) and 10+talent are fixed
START_BANK, START_X, START_Y = 0, 3, 12                # leader's feet tile on bank 0

# ================= story.dat + dialog index =================
def page(face, *lines):   # u16 portrait style (face in bits 8-15), text, 0xFF; 0x80 = new line
    return u16(FACE[face] << 8) + b'\x80'.join(lines) + b'\xff'
dialogs = [None] * 12
dialogs[D_NPC] = page('npc', T("Halt, travellers!"), T("Monsters roam this field.")) + \
                 page(DEE, T("We will deal with them.")) + page('npc', T("Take this gem."))
dialogs[D_LEAVE] = page(DEE, T("The way north is clear."), T("Ann, come with us!"))
dialogs[D_JOIN] = page(ANN, T("I will help you."))
dialogs[D_HELP_ITEMS] = page('help', T("Items: pick a slot and press"), T("fire to equip."))
dialogs[D_HELP_SKILLS] = page('help', T("Spells: the hero's spells"), T("and their levels."))
dialogs[D_HELP_STATUS] = page('help', T("Status: left and right"), T("show the next hero."))
dialogs[D_SPARE] = page('help', T("..."))
dialogs[D_HELP_TALENTS] = page('help', T("Talents: fire spends a"), T("talent point."))
dialogs[D_INTRO] = page(DEE, T("Where are we?"), b'\x82\x05' + T("Let us look around.")) + \
                   page(BEN, b'\x81\x02' + T("A chest!") + b'\x80\x81\x01' + T("Open it, Dee."))
dialogs[D_VICTORY] = page(DEE, T("The monsters are gone!"))
dialogs[D_TALENT0] = u16(0) + T("Stride: one more step") + b'\x80' + T("per level.") + b'\xff'
dialogs[D_TALENT1] = u16(0) + T("Focus: more critical hits") + b'\x80' + T("per level.") + b'\xff'
story = b''.join(dialogs)
index = b''; off = 0
for d in dialogs: index += u16(len(d)) + u24(off); off += len(d)

# ================= game.dat tables =================
hdr = bytes([START_BANK, START_X, START_Y, 0, 0]) + u16(FLAGS) + bytes(4) + u16(len(dialogs))
strings = bytes([3]) + L("Phys", 127) + L("Fire", 127) + L("Ice", 127)         # readStrings (elements)
# status types (readStatuses): 21 entries; entries >= 1 carry the five percent multipliers at 100 so a
# status on a unit leaves its stats as they are (the party and enemy classes multiply by them)
status = bytes([21]) + bytes([0x00 | 1]) + T("N") + b'\x00'                     # entry 0: name + solid/hp
for i in range(1, 21):
    status += bytes([1]) + T("S") + b'\x00' + bytes([0x1F]) + bytes([100] * 5) + bytes([0, 1, 0])
    #        kind/len  name  solid|hp mask(maxHealth..maxMorale) 5 x 100   lvl/exp spriteIdx b
    # (icon 1: Status.drawFrame sets its own clip for icons >= 1; icon 0 would stay inside the portrait's clip)
def skill(name, tier, rank, cost, kind_code, unit_ids, kind, atk, dfn, rng, sprite, icon, views=()):
    o = 4                                               # o&4: first animation ref (sprites[sprite])
    s = L(name, 31) + bytes([(len(views) << 6) | (tier << 4) | (rank << 3) | o])
    s += bytes([cost, 0x00, kind_code])                 # A = energy cost (getEnergyCost), P, K = effect
    s += bytes([len(unit_ids)]) + b''.join(u24(u) for u in unit_ids)
    s += bytes([(kind << 4) | atk, (dfn << 4) | rng])   # level/kind and area half-sizes
    s += bytes([sprite, 0])                             # impactAnimation = sprite<<4 -> Animation.sprites[sprite]
    s += bytes([(icon << 2) | 0])                       # icon << 2 | level
    for v in views: s += v
    return s
# Bolt: tier 2 (aims at enemies), rank 1 (hits enemies), harmful (K bit 7) 100% to HP, 30 damage;
# view 1 (delta a=0x10 cost, c=0x04 percent) costs 15 and does +50%.
skills = bytes([2]) + \
    skill("Bolt", 2, 1, 10, 0x80 | 100, [(0 << 16) | 30], 2, 0, 0, 4, 4, 1, views=[bytes([0x10, 0x04, 15, 50, 0, 0])]) + \
    skill("Heal", 1, 0, 8, 100, [(0 << 16) | 40], 2, 0, 0, 2, 5, 2)
def enemy(name, stats, idle_col, attack_col, offset, drop, acts):
    e = L(name) + bytes([0x01, 0x40, 0x00]) + bytes([1]) + bytes([0x04])   # atk(12b)+skip, range, b: drops list
    e += bytes([len(acts)]) + b''.join(bytes([a, w << 1]) for a, w in acts)  # actions: skill+1 (0 = attack), weight
    e += bytes([0])                                                        # armor (modifiers): empty
    e += bytes([1]) + u16(drop)                                            # drops: item<<8 | chance %
    e += bytes([0])                                                        # blockTable: empty
    e += bits(((idle_col << 5) | 1, 11), ((attack_col << 5) | 1, 11), ((offset << 5) | 1, 10))  # poses, appearance: slot 1
    e += bits(*[(v, 7) for v in stats])                                    # mobility, armor, health, spirit, crit, critBonus, accuracy, evasion
    e += bytes([1, 2])                                                     # attack range 1 tile, hit effect sprites[1]
    return e
ENEMY_STATS = {BAT: (12, 5, 6, 3, 5, 50, 80, 5), SLIME: (10, 5, 9, 4, 5, 50, 75, 5)}
enemies = bytes([2]) + enemy("Bat", ENEMY_STATS[BAT], 6, 7, 0, (POTION << 8) | 100, [(0, 50)]) + \
                       enemy("Slime", ENEMY_STATS[SLIME], 8, 9, 3, (ETHER << 8) | 50, [(0, 30), (BOLT + 1, 20)])
HERO_STATS = {ANN: (12, 10, 10, 5), BEN: (12, 10, 10, 5), CID: (8, 14, 10, 5), DEE: (14, 10, 10, 5)}
def hero(name, mins):   # strength, agility, wisdom, luck: growth %, max, min (Hero.scaleStat)
    h = L(name, 127) + bytes([50] * 4)
    h += bits(*[(v, 7) for m in mins for v in (99, m)])
    h += bytes([0x14, 0x28, 0x01])              # exp curve a=10 (bits 17-23), c=40 (8-16), b=1 (0-7): 114 to rank 2
    h += bytes([0x00, 0x00])                    # skipped byte, hasRegen(bit7)
    h += bits((0, 7), (99, 7), (5, 7), (50, 7), (0, 4))   # levelCap 99, baseCrit (crit 5%, +50%), slot 0/1 absent
    h += bytes([0x88, 0x00])                    # gear slots 2 (armour) and 4 (weapon) present and empty
    h += bytes([0]) + bytes([0])                # baseArmor, baseResistances
    h += bytes([2, STRIDE, FOCUS])              # talentSlots: both talents
    return h
heroes = bytes([4]) + b''.join(hero(n, HERO_STATS[i]) for i, n in enumerate(("Ann", "Ben", "Cid", "Dee")))
def talent(name, max_level, kind, per_level):   # x<<6 | (max-1)<<4 | F ; A<<4 | o (no optional bytes)
    return L(name) + bytes([((max_level - 1) << 4) | kind, (per_level << 4) | 0])
talents = bytes([0]) + bytes([2]) + talent("Stride", 3, 2, 1) + talent("Focus", 3, 3, 5)   # group 1 empty
# readSprites: 52 sprites (the party class uses 24, 27, 50, 51); 0-7 play three steps, type 0 or 1
def sprite(t, steps): return bytes([t, steps]) + b''.join(bytes([1, c, 0, 0]) for c in range(steps))
sprites = bytes([52]) + b''.join(sprite(i // 4, 3) for i in range(8)) + sprite(0, 1) * 44
pool = bytes([4]) + bytes([0, 2, 0, 1]) * 4                        # readAnimationPool: type 0, frames 0,1
game = hdr + index + strings + status + skills + enemies + heroes + talents + sprites + pool

# ================= item.dat =================
def item(flags, name, value, icon, classes=None, mask=0, opts=b'', tail=b''):
    t = flags >> 4
    r = bytes([flags]) + L(name)
    if t not in (8, 12): r += u16(value) + bytes([icon | (0x80 if classes else 0)])
    if classes: r += bytes([len(classes)]) + bytes(classes)
    if 0 < t < 8: r += bytes([mask]) + opts
    return r + tail
items = [None] * 11
items[SWORD] = item(0x30, "Sword", 50, 1, mask=0x90, opts=u16(0x0200) + bytes([1]) + u24(8),
                    tail=bytes([0, 0, 0, (1 << 5) | 1, 0]))             # D: 1 rune slot, range 1; N=sprites[0]
items[BOW] = item(0x30, "Bow", 60, 2, classes=[CID, DEE], mask=0x90, opts=u16(0x0100) + bytes([1]) + u24(5),
                  tail=bytes([0, 0, 0, 3, 1, 0]))                       # range 3; N=sprites[1]; O=pool[0]
items[TUNIC] = item(0x21, "Tunic", 30, 3, mask=0x08, opts=u16(0x0201), tail=bytes([0, 0]))   # magic +2, resist +1
items[MAIL] = item(0x21, "Mail", 80, 4, mask=0x08, opts=u16(0x0402), tail=bytes([0, 0]))
items[RUBY] = item(0x70, "Ruby", 40, 5, mask=0x10, opts=u16(0x0100), tail=bytes([0x00]))      # rune, attack +1
items[BOLT_SCROLL] = item(0x90, "Bolt Scroll", 20, 6, tail=bytes([BOLT, 0]))
items[HEAL_SCROLL] = item(0x90, "Heal Scroll", 20, 7, tail=bytes([HEAL, 0]))
items[ETHER] = item(0x50, "Ether", 15, 8, tail=bytes([0x02]) + u16(30) + bytes([3]))          # +30 energy
items[GEM] = item(0x00, "Gem", 100, 9)
items[ELIXIR] = item(0x50, "Elixir", 40, 10, tail=bytes([0x06]) + u16(40) + u16(20) + bytes([3]))
items[POTION] = item(0x50, "Potion", 10, 11, tail=bytes([0x04]) + u16(50) + bytes([2]))       # +50 health
itemdat = bytes([len(items)]) + b''.join(items)

# ================= 0.rts and m.dat =================
FLOOR, WALL, PATH, WATER = 0, 1, 2, 3      # base tiles; overlay 1 = tile 4, canopy drawn over units
rts = bytes([4, 0, 1]) + bytes([0xF0, 0x00, 0xF0, 0x00]) + bytes([0x01])
def rows(*rs): return bytes([len(rs)]) + b''.join(bytes([len(r)]) + bytes(r) for r in rs)
def give(i, msg): return [12, 0x81, 0x80 if msg else 0x00, i]
def learn(unit, sk, arg): return [22, 0x80 | (arg << 4) | (unit >> 4), ((unit & 15) << 4) | (sk >> 8), sk & 255]
def setflag(f): return [0x8C, 0x08, f >> 8, f & 255]
def chest(idx, x, y, flag, frame, its): return bytes([idx, x, y, 0x40 | len(its), flag >> 4, ((flag & 15) << 4) | (frame >> 8), frame & 255, 0]) + bytes(its)
def npc(idx, x, y, frame): return bytes([idx, x, y, 0x80 | 0x40 | (1 << 4) | (frame >> 8), frame & 255, 0])
def anim_obj(idx, x, y, frame, behaviour): return bytes([idx, x, y, 0x20 | (1 << 3) | behaviour, frame >> 8, frame & 255, 0])
def monster(kind, d, flag, x, y): return bytes([kind, (d << 6) | flag, x, y])
def cells(w, h, tiles, overlays=()):
    out = b''
    for y in range(h):
        for x in range(w):
            out += bytes([tiles(x, y) | 0x80, 1]) if (x, y) in overlays else bytes([tiles(x, y)])
    return out
def record(bank, body): return bytes([bank]) + u16(len(body)) + body
CHEST_FRAME, NPC_FRAME, TORCH_FRAME = 180, 96, 99     # object frames in bin 28 (row band y 160..191)

# bank 0: 16x16, leader at (3,12) facing south, chest right below him, an animated torch, no enemies
W0, H0 = 16, 16
def map0(x, y):
    if x == 9 and 4 <= y <= 9: return WALL
    if 12 <= x <= 13 and 3 <= y <= 4: return WATER
    if x == 3 and 2 <= y <= 11: return PATH
    return FLOOR
start0 = rows([3, D_INTRO >> 8, D_INTRO & 255],
              give(SWORD, 0), give(BOW, 0), give(TUNIC, 0), give(MAIL, 0), give(ETHER, 0),
              give(BOLT_SCROLL, 0), give(HEAL_SCROLL, 0),   # with startNewGame's 3 potions: 2+ of each menu kind
              learn(DEE, BOLT, 2), learn(BEN, BOLT, 2), learn(CID, HEAL, 1), learn(BEN, HEAL, 1),
              [18, 0x00, 0x00, 120],                     # +120 exp, silent: rank 2, one talent point each
              [25, 0x80 | 1, DEE],                       # Dee gets status 1 (lasting, no stat change): its icon shows by her portrait
              setflag(F_INTRO))
leave0 = rows([3, D_LEAVE >> 8, D_LEAVE & 255],          # runs when the first turn ends (no enemies)
              [20, 0x80, ANN],                           # Ann joins the party
              [3, D_JOIN >> 8, D_JOIN & 255],
              [1, 1, 2, 4, 4])                           # warp to bank 1, feet (2,4), facing east (autosave VD_M2)
objs0 = chest(0, 3, 13, F_CHEST0, CHEST_FRAME, [RUBY, GEM]) + anim_obj(1, 6, 10, TORCH_FRAME, 1)
body0 = bytes([0, W0 // 8, H0 // 8, 2]) + start0 + leave0 + cells(W0, H0, map0, {(11, 12), (12, 12)}) + objs0 + bytes([0])

# bank 1: 16x8, party arrives at (2,4); NPC at (4,2); chest at (2,6); bat (10,3) and slime (11,5) facing west
W1, H1 = 16, 8
def map1(x, y): return WALL if x == 7 and (y <= 1 or y >= 6) else FLOOR
start1 = rows([0xC8, 0x40, F_NPC >> 8, F_NPC & 255, 1, 7],   # flag 2 already set -> jump to row 7 (end)
              [2, 0, 0, 4, 2],                               # pan the cursor to the NPC's tile
              [23, 6, 1, 0, 2],                              # sprites[6] on map object 0 (the NPC)
              [3, D_NPC >> 8, D_NPC & 255],                  # NPC dialog with portraits
              give(GEM, 1),                                  # + Gem, with message
              [18, 0x80, 0x00, 50],                          # +50 exp, with message
              setflag(F_NPC),
              [0xF8, 7])                                     # jump to the end
victory1 = rows([3, D_VICTORY >> 8, D_VICTORY & 255],
                [0x8C, 0x0A, 0, F_BAT, 0, F_SLIME + 1],        # set flags 40..41 so 0x8C keeps them dead
                [18, 0x80, 0x00, 100],                         # +100 exp, with message
                give(ELIXIR, 1),
                setflag(F_WON))
objs1 = npc(0, 4, 2, NPC_FRAME) + chest(1, 2, 6, F_CHEST1, CHEST_FRAME, [ELIXIR, POTION])
mons1 = bytes([2]) + monster(BAT, 2, F_BAT, 10, 3) + monster(SLIME, 2, F_SLIME, 11, 5)
body1 = bytes([0, W1 // 8, H1 // 8, 2]) + start1 + victory1 + cells(W1, H1, map1) + objs1 + mons1
mdat = record(0, body0) + record(1, body1)

# ================= images =================
def cols(cw, palette, default):   # colour by column of cw pixels
    return lambda x, y: palette.get(x // cw, default)
TILE_COL = {FLOOR: (60, 150, 70, 255), WALL: (110, 110, 120, 255), PATH: (190, 170, 110, 255),
            WATER: (50, 90, 200, 255), 4: (20, 90, 30, 200)}
tiles_png = png(128, 32, lambda x, y: TILE_COL.get((y // 16) * 8 + x // 16, TILE_COL[FLOOR]))
ANIM = [(255, 240, 80), (255, 160, 40), (255, 80, 40), (200, 60, 200), (80, 200, 255), (120, 255, 120), (255, 255, 255), (255, 120, 160)]
anim_png = png(256, 32, lambda x, y: ANIM[x // 32] + (170,))
HERO_COL = {}
for c, rgb in ((6, (70, 110, 230)), (11, (230, 110, 170)), (16, (230, 150, 50)), (3, (150, 90, 220))):
    for k in range(3): HERO_COL[(c + k) % 18] = rgb + (255,)        # frame columns of units 3, 0, 1, 2
OBJ_COL = {0: (150, 100, 40, 255), 2: (240, 200, 60, 255), 6: (40, 170, 170, 255),   # chest shut/open, NPC
           9: (230, 40, 30, 255), 10: (250, 140, 30, 255), 11: (250, 230, 60, 255)}  # torch frames
units_png = png(288, 192, lambda x, y: (OBJ_COL if y >= 160 else HERO_COL).get(x // 16, (200, 200, 200, 255)))
MON_COL = {0: (130, 60, 160), 1: (130, 60, 160), 2: (130, 60, 160), 3: (60, 170, 60), 4: (60, 170, 60), 5: (60, 170, 60),
           6: (190, 120, 220), 7: (220, 160, 240), 8: (120, 220, 120), 9: (170, 240, 170)}
mon_png = png(320, 192, lambda x, y: MON_COL.get(x // 16, (220, 40, 40)) + (255,))
FACE_RGB = {0: (230, 150, 50), 1: (120, 120, 120), 2: (40, 170, 170), 4: (150, 90, 220), 5: (70, 110, 230), 6: (230, 110, 170)}
def face_px(x, y):
    f = (y // 32) * 2 + (1 if x >= 61 else 0)
    r, g, b = FACE_RGB.get(f, (230, 200, 170))
    return (r * 3 // 4, g * 3 // 4, b * 3 // 4, 255) if (x % 61) >= 32 or x >= 122 else (r, g, b, 255)
faces_png = png(128, 160, face_px)
files = [tiles_png] + [anim_png] * 27 + [units_png, mon_png, mon_png, faces_png]
n = len(files) + 1; rel = [0]
for f in files: rel.append(rel[-1] + len(f))
bindat = struct.pack('>i', n) + b''.join(struct.pack('>i', r) for r in rel) + b''.join(files)
TRANS = {0: (60, 120, 255, 140), 1: (120, 30, 30, 210), 2: (255, 230, 60, 140)}     # move range, attack area = panel texture, circle
def sys_px(x, y):   # frames and icons in one tone; the bar fills (health red, energy blue) and the help icon stand out
    if 4 <= x < 28 and 4 <= y < 20: return (0, 0, 0, 0)     # the frame box (0,0,32,24): a 4-px border, open inside
    if x < 16 and 48 <= y < 52: return (200, 40, 40, 255)
    if (x < 16 and 52 <= y < 56) or (64 <= x < 80 and 96 <= y < 104): return (40, 90, 220, 255)
    if 80 <= x < 96 and 16 <= y < 32: return (240, 200, 40, 255)
    return (200, 180, 140, 255)
images = {'t.png': png(128, 128, solid((20, 20, 60, 255))), 'sys.png': png(320, 128, sys_px),
          'trans.png': png(320, 128, lambda x, y: TRANS.get(x // 16, (30, 40, 90, 255)) if y < 16 else (30, 40, 90, 255))}

# ================= music: one short type-0 MIDI per track the game plays (playMusicForMap, title) =================
def midi(program, notes):
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, program])       # 120 bpm, instrument
    for nt in notes: trk += bytes([0, 0x90, nt, 0x50, 0x60, 0x80, nt, 0x40])  # quarter notes (96 ticks)
    trk += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
music = {'4.mid': midi(0, [60, 64, 67, 72, 67, 64]),        # banks 0, 2, 4, ... (map theme)
         '8.mid': midi(48, [57, 60, 64, 69, 64, 60])}       # title/menu and banks 1, 3, ...

out_files = [('bin.dat', bindat), ('game.dat', game), ('story.dat', story), ('item.dat', itemdat),
             ('m.dat', mdat), ('0.rts', rts)] + sorted(images.items()) + sorted(music.items())
os.makedirs(OUT, exist_ok=True)
for name, data in out_files:
    open(os.path.join(OUT, name), 'wb').write(data)

# ================= mirror parsers (same order/masks as the Battlefield loaders) =================
def sb(x): return x - 256 if x >= 128 else x
def check_text(b, ctl=()):          # decodeText / advanceText: glyphs 1..84, 0 = space, plus allowed controls
    i = 0
    while i < len(b):
        c = b[i]
        if c in ctl: i += 1 + (1 if c in (0x81, 0x82) else 0); continue
        assert c <= 84, c; i += 1
def check_story(rec):               # pages: u16 style, text, 0xFF; 0x81 c (1..7), 0x82 n
    p = 0
    while p < len(rec):
        p += 2; assert p < len(rec)
        while rec[p] != 0xFF:
            c = rec[p]
            if c == 0x81: assert 1 <= rec[p + 1] <= 7; p += 2
            elif c == 0x82: p += 2
            else: assert c <= 84 or c == 0x80, c; p += 1
        p += 1
    assert p == len(rec)
def parse_game(d):
    g = {}
    nd = d[11] << 8 | d[12]; p = 13 + nd * 5; g['dialogs'] = nd
    for i in range(nd):
        e = d[13 + 5 * i:18 + 5 * i]; ln = e[0] << 8 | e[1]; of = e[2] << 16 | e[3] << 8 | e[4]
        assert ln > 0 and of + ln <= len(story); check_story(story[of:of + ln])
    g['flags'] = d[5] << 8 | d[6]
    rows_ = d[p]; p += 1; g['elements'] = rows_
    for _ in range(rows_): check_text(d[p + 1:p + 1 + (d[p] & 127)]); p += 1 + (d[p] & 127)
    nst = d[p]; p += 1; g['status'] = nst
    for i in range(nst):
        p += 1 + (d[p] & 31); solid_ = d[p] & 128; p += 1
        if i <= 0: continue
        b = d[p]; p += 1
        p += (b >> 7 & 1) + 2 * (b >> 6 & 1) + sum(b >> k & 1 for k in range(6))
        p += 1; p += 1; b = d[p]; p += 1
        if b & 128: c = d[p]; p += 1 + 2 * c
        if (b >> 5 & 3): p += 1 + (2 if solid_ else 0)
        if (b >> 2 & 3): p += 1 + (2 if solid_ else 0)
    nsk = d[p]; p += 1; g['skills'] = []
    for _ in range(nsk):
        check_text(d[p + 1:p + 1 + (d[p] & 31)]); p += 1 + (d[p] & 31); off = p; p += 1
        ninfo = (d[off] >> 6 & 3) + 1; tier = d[off] >> 4 & 3
        cost = sb(d[p]); p += 1; b = (d[off] & 7) | (d[p] & 1) << 3
        shade = d[p] & 8; p += 1
        if shade: p += 1
        p += 1                                       # effect
        if b & 1: p += 2
        c = d[p]; ids = [int.from_bytes(d[p + 1 + 3 * k:p + 4 + 3 * k], 'big') for k in range(c)]; p += 1 + 3 * c
        ntiles = 0
        if b & 8: ntiles = d[p]; p += 1 + 2 * ntiles
        kind = d[p] >> 4 & 7; assert kind <= 4
        p += 2
        spr = poolref = -1
        if b & 4: spr = (sb(d[p]) << 4 | d[p + 1] & 15) >> 4 & 0xFF; p += 2
        if b & 2: poolref = (sb(d[p]) << 4 | d[p + 1] & 15) >> 4 & 0xFF; p += 2
        p += 1
        for _ in range(1, ninfo):                    # views >= 1: deltas (B4 readSkills)
            a, c = d[p], d[p + 1]; p += 2
            assert not (c & 16 or a & 4)             # views keep view 0's kind/area (checked above)
            if a & 8: p += 1
            if a & 128 and c & 128: p += 1
            if a & 64: p += 1
            if a & 32 and c & 8: p += 2
            if a & 16: p += 1
            if c & 4: p += 1
            elif a & 2: p += 2 * len(ids)
            if c & 2: p += 1
            elif a & 1: p += ntiles
            p += 2
        g['skills'].append(dict(views=ninfo, tier=tier, cost=cost, elements={u >> 16 for u in ids}, sprite=spr, pool=poolref))
    nen = d[p]; p += 1; g['enemies'] = []
    for _ in range(nen):
        check_text(d[p + 1:p + 1 + d[p]]); p += 1 + d[p]; p += 3; p += 1; b = d[p]; p += 1
        c = d[p]; p += 1
        for _ in range(c): p += 2 + (d[p + 1] & 1)
        c = d[p]; p += 1 + 3 * c
        drops = []
        if b & 8: c = d[p]; p += 1 + 2 * c
        if b & 4: c = d[p]; drops = [d[p + 1 + 2 * k] for k in range(c)]; p += 1 + 2 * c
        if b & 2: c = d[p]; p += 1 + c
        c = d[p]; p += 1 + 2 * c
        v = int.from_bytes(d[p:p + 4], 'big'); idle, atk, app = v >> 21, v >> 10 & 2047, v & 1023
        assert (app & 31) in (0, 1) and (idle & 31) in (0, 1) and (atk & 31) in (0, 1)   # MapObject.images[0..1]
        p += 4
        v = int.from_bytes(d[p:p + 7], 'big'); st = [(v >> (49 - 7 * k)) & 127 for k in range(8)]; p += 7
        mob, arm, hea, spi = st[:4]
        hp = (hea * 70 + mob * 30) * 12 // 100; assert hp > 0 and (arm * 70 + hea * 30) * 12 // 100 > 0
        spawn = d[p + 1]; p += 2
        g['enemies'].append(dict(hp=hp, hit=mob * 5 - 9, defense=max(0, spi * 3 + mob - 18), accuracy=st[6],
                                 drops=drops, spawn=spawn))
    nh = d[p]; p += 1; assert nh >= 4; g['heroes'] = []
    for _ in range(nh):
        p += 1 + (d[p] & 127)
        v = int.from_bytes(d[p + 4:p + 11], 'big'); mins = [(v >> (49 - 7 * (2 * k + 1))) & 127 for k in range(4)]
        assert all(mins)
        p += 4 + 7 + 3 + 1 + 1
        p += 3  # levelCap/baseCrit bytes b0..b2, now on b3 (slot 0/1 flags)
        fl = [(d[p] >> 3 & 1, d[p] >> 2 & 1), (d[p] >> 1 & 1, d[p] & 1)]
        p += 1
        for q in range(2):
            for s in range(4): fl.append((d[p + q] >> (7 - 2 * s) & 1, d[p + q] >> (6 - 2 * s) & 1))
        p += 1
        p += sum(1 for pr, v_ in fl if pr and v_)
        p += 1
        c = d[p]; p += 1 + 2 * c; c = d[p]; p += 1 + 2 * c
        c = d[p]; tal = list(d[p + 1:p + 1 + c]); p += 1 + c
        s, a, w, l = mins
        g['heroes'].append(dict(hp=(w * 70 + s * 30) * 12 // 100, mp=(a * 70 + w * 30) * 12 // 100, damage=s * 5 - 9,
                                armor=max(0, l * 3 + s - 18), move=2 + l // 5, talents=tal,
                                slots=[k for k, (pr, _) in enumerate(fl) if pr]))
    ntal = None
    for grp in range(2):
        c = d[p]; p += 1; ntal = c
        for _ in range(c):
            p += 1 + d[p]; p += 1; b = d[p]; p += 1; p += sum(b >> k & 1 for k in range(4))
    g['talents'] = ntal
    ns = d[p]; p += 1; assert ns >= 52; g['sprites'] = ns
    for _ in range(ns):
        t = d[p]; p += 1; np_ = d[p]; p += 1; assert np_ >= 1 and t <= 2
        for _ in range(np_):
            nf = d[p]; p += 1; assert nf >= 1
            for k in range(nf): assert t * 9 + (d[p + 3 * k] >> 3) <= 26
            p += 3 * nf
    npool = d[p]; p += 1; assert npool >= 1; g['pool'] = npool
    for _ in range(npool):
        t = d[p]; p += 1; nf = sb(d[p]); p += 1; assert 1 <= nf and t <= 2; assert t * 9 + (d[p] >> 3) <= 26; p += nf
    assert p == len(d), (p, len(d))
    return g
def parse_items(d):
    mp = 0; cnt = d[0]; out = []
    for i in range(cnt):
        mp += 1; fl = d[mp]; t = fl >> 4 & 15; assert t not in (11, 13, 14, 15); mp += 1
        check_text(d[mp + 1:mp + 1 + d[mp]]); mp += 1 + d[mp]
        it = dict(flags=fl, type=t)
        if t not in (12, 8): mp += 2
        if t not in (0, 12, 8):
            if d[mp] & 0x80: mp += 1; c = d[mp]; it['classes'] = list(d[mp + 1:mp + 1 + c]); mp += 1 + c
            else: mp += 1
        if 0 < t < 8:
            k = d[mp]; mp += 1
            mp += 2 * sum(k >> s & 1 for s in (4, 3, 2, 1)) + (k & 1)
            if k & 0x80:
                c = d[mp]; mp += 1 + 3 * c
                if t == 7: c = d[mp]; mp += 1 + 3 * c
            for bit in (0x40, 0x20):
                if k & bit: c = d[mp]; mp += 1 + 2 * c
            it['effect_lists'] = k & 0x60
        if t in (1, 2, 4): mp += 1
        elif t == 3:
            mp += 3; D = d[mp]; it['range'] = D & 15; it['runes'] = D >> 5 & 7; mp += 1
            it['N'] = sb(d[mp])
            if (D & 15) > 1: mp += 1; it['O'] = sb(d[mp])
        elif t == 5:
            k = d[mp]; it['disabled'] = bool(k & 8)
            if k & 4: mp += 2
            if k & 2: mp += 2
            if k & 1: mp += 1
            if not k & 8: mp += 1; it['N'] = sb(d[mp])
        elif t == 9 or t == 10: mp += 1; it['skill'] = d[mp - 1]
        out.append(it)
    assert mp == len(d) - 1, (mp, len(d))
    return out
def parse_map(m, bank, g, its):
    p = 0
    while m[p] != bank: p += 3 + (sb(m[p + 1]) << 8 | m[p + 2]); assert p < len(m), 'bank %d missing' % bank
    assert m[p + 1] < 0x80
    b = m[p + 3:p + 3 + (m[p + 1] << 8 | m[p + 2])]
    w, h, objs = b[1] << 3, b[2] << 3, b[3]; assert w and h
    r = open(os.path.join(OUT, '%d.rts' % b[0]), 'rb').read(); ntile = r[0] + r[2]; assert len(r) == 3 + ntile
    q = 4; scripts = []
    for _ in range(2):
        ns = sb(b[q]); q += 1; rs = []
        for _ in range(ns): rs.append(b[q + 1:q + 1 + b[q]]); q += 1 + b[q]
        scripts.append(rs)
    grid = {}
    for y in range(h):
        for x in range(w):
            base = b[q] & 0x7F; ov = 0
            if b[q] & 0x80: q += 1; ov = b[q]
            assert base < r[0] and (ov == 0 or ov - 1 + r[0] < ntile); q += 1
            grid[x, y] = (r[3 + base], r[3 + r[0] + ov - 1] if ov else None)
    mo = {}
    for _ in range(objs):
        idx, x, y, bt = b[q:q + 4]; q += 4; assert idx < 255 and x < w and y < h and idx not in mo
        o = dict(x=x, y=y)
        if bt & 0x80: o['kind'] = 'visible'; o['mark'] = bt >> 4 & 3; q += 2
        elif bt & 0x40:
            o['kind'] = 'chest'; o['mark'] = 1; o['flag'] = b[q] << 4 | b[q + 1] >> 4
            q += 3; pl = bt & 0x1F; q += 1
            o['items'] = list(b[q:q + pl]); assert all(i < len(its) for i in o['items']); q += pl
        else: o['kind'] = 'plain'; o['mark'] = bt >> 3 & 3; o['behaviour'] = bt & 7; q += 3
        mo[idx] = o
    nm = b[q]; q += 1; mons = []
    for k in range(nm):
        kind, fb, x, y = b[q:q + 4]; q += 4
        assert kind < len(g['enemies']) and x < w and y < h and (fb & 63) != 25
        mons.append(dict(kind=kind, facing=1 << (fb >> 6), flag=fb & 63, x=x, y=y))
    assert q == len(b), (q, len(b))
    return dict(w=w, h=h, scripts=scripts, grid=grid, objects=mo, monsters=mons)
def check_script(rs, mp, maps, g, its, label):   # runScript (B3:126-411): operand ranges of every row used here
    for i, row in enumerate(rs):
        op = row[0]
        if op == 3: assert len(row) == 3 and (row[1] << 8 | row[2]) < g['dialogs'], label
        elif op == 1: assert len(row) == 5 and row[1] in maps and row[2] < maps[row[1]]['w'] and 1 <= row[3] < maps[row[1]]['h'], label
        elif op == 2: assert len(row) == 5 and row[1] == 0 and row[3] < mp['w'] and row[4] < mp['h'], label
        elif op == 12: assert len(row) == 4 and row[1] & 0x7F >= 1 and ((row[2] & 0x7F) << 8 | row[3]) < len(its), label
        elif op == 18: assert len(row) == 4, label
        elif op == 20: assert len(row) == 3 and row[2] < len(g['heroes']), label
        elif op == 22: assert len(row) == 4 and ((row[1] & 15) << 4 | row[2] >> 4) < len(g['heroes']) and \
                ((row[2] & 15) << 8 | row[3]) < len(g['skills']) and 1 <= (row[1] >> 4 & 3) <= g['skills'][(row[2] & 15) << 8 | row[3]]['views'], label
        elif op == 25: assert len(row) == 3 and 1 <= row[1] & 0x7F < g['status'] and row[2] < len(g['heroes']), label
        elif op == 23: assert len(row) == 5 and row[1] < g['sprites'] and row[2] & 1 and (row[3] << 8 | row[4]) - 2 in mp['objects'], label
        elif op == 0x8C:
            f = [row[2] << 8 | row[3]] + ([row[4] << 8 | row[5]] if row[1] & 2 else [])
            assert len(row) == (6 if row[1] & 2 else 4) and all(x < g['flags'] and x != 25 for x in f), label
        elif op in (0xF8, 0xC8):
            assert row[-1] < len(rs) and (op == 0xF8 or (len(row) == 6 and row[1] & 0x40 and (row[2] << 8 | row[3]) < g['flags'])), label
        else: raise AssertionError('%s: opcode %d' % (label, op))
def parse_midi(d):
    assert d[:4] == b'MThd' and struct.unpack('>IHHH', d[4:14])[:3] == (6, 0, 1)
    assert d[14:18] == b'MTrk'; ln = struct.unpack('>I', d[18:22])[0]; t = d[22:]; assert len(t) == ln
    p = 0; ended = False
    while p < len(t):
        while t[p] & 0x80: p += 1
        p += 1; s = t[p]
        if s == 0xFF: ended = t[p + 1] == 0x2F; p += 3 + t[p + 2]
        elif s >> 4 in (0xC, 0xD): p += 2
        else: assert s >> 4 in (8, 9, 0xA, 0xB, 0xE); p += 3
    assert ended and p == len(t)
def png_size(d):
    assert d[:8] == b'\x89PNG\r\n\x1a\n' and d[12:16] == b'IHDR'; return struct.unpack('>II', d[16:24])

g = parse_game(game)
its = parse_items(itemdat)
# fixed indexes the code uses (notes/data-files.md 4.1) and cross references between the tables
assert len(its) >= 11 and its[POTION]['type'] == 5 and not its[POTION]['disabled']
assert g['status'] >= 21 and g['dialogs'] > 11 and all(10 + t < g['dialogs'] for t in range(g['talents']))
assert g['flags'] > max(F_CHEST0, F_CHEST1, F_BAT, F_SLIME, F_INTRO, F_NPC, F_WON)
for it in its:
    if it['type'] == 3: assert it['range'] >= 1 and 0 <= it['N'] < g['sprites'] and ('O' not in it or 0 <= it['O'] < g['pool'])
    if it['type'] == 5: assert 0 <= it['N'] < g['sprites'] and not it['effect_lists']   # used without a check (B11)
    if it['type'] == 9: assert it['skill'] < len(g['skills'])
kinds = {}
for it in its: kinds.setdefault((it['flags'] if it['type'] in (2, 3) else it['type']), []).append(it)
assert len(kinds[0x30]) >= 2 and len(kinds[0x21]) >= 2 and len(kinds[5]) >= 2 and len(kinds[9]) >= 2
for s in g['skills']:
    assert 0 in s['elements'] and 0 <= s['sprite'] < g['sprites'] and s['pool'] < g['pool']  # heroes' ailmentMask is 0
    assert all(s['cost'] <= hh['mp'] for hh in g['heroes'])
for e in g['enemies']: assert all(d_ >> 8 < len(its) for d_ in e['drops']) and 0 < e['spawn'] <= g['sprites']
for hh in g['heroes']: assert hh['hp'] > 0 and set(hh['talents']) <= set(range(g['talents'])) and {2, 4} <= set(hh['slots'])
maps = {bk: parse_map(mdat, bk, g, its) for bk in (0, 1)}
assert START_BANK in maps
def free(mp, x, y):   # floor tile, no blocking object, no monster
    return mp['grid'][x, y][0] == 0xF0 and not any(o['x'] == x and o['y'] == y and o['mark'] & 1 for o in mp['objects'].values()) \
        and not any(mo['x'] == x and mo['y'] == y for mo in mp['monsters'])
assert all(free(maps[0], START_X + dx, START_Y) for dx in (-1, 0, 1))                  # party deploys in a row
assert all(free(maps[1], 2 + dx, 4) for dx in (-1, 0, 1, 2))                             # 4 members after the warp
for bk, mp in maps.items():
    for k, rs in enumerate(mp['scripts']): check_script(rs, mp, maps, g, its, 'bank %d script %d' % (bk, k))
    for mo in mp['monsters']: assert mp['grid'][mo['x'], mo['y']][0] == 0xF0
    for o in mp['objects'].values():
        if o['kind'] == 'chest': assert o['flag'] < g['flags']
for name, data in out_files:
    if name.endswith('.mid'): parse_midi(data)
for name, (mw, mh) in (('t.png', (128, 128)), ('sys.png', (320, 126)), ('trans.png', (48, 16))):
    w_, h_ = png_size(images[name]); assert w_ >= mw and h_ >= mh
for k, (mw, mh) in enumerate([(128, 32)] + [(256, 32)] * 27 + [(288, 160), (304, 160), (304, 160), (122, 128)]):
    w_, h_ = png_size(files[k]); assert w_ >= mw and h_ >= mh
assert all(160 <= f // 18 * 16 and f // 18 * 16 + 16 <= 192 for f in (CHEST_FRAME, CHEST_FRAME + 2))   # 16x16 objects
assert all(f // 18 * 32 == 160 for f in (NPC_FRAME, TORCH_FRAME, TORCH_FRAME + 2))                  # tall objects
print('ok', {name: len(data) for name, data in out_files}, 'total', sum(len(d) for _, d in out_files))
