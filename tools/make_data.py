#!/usr/bin/env python3
"""Writes the game's data resources into src/main/resources (Python 3, stdlib only):
/event.bin (scene scripts), /dialog.bin (their text), /map/0.tmx.ff (story map),
/map/2.tmx.ff, /map/3.tmx.ff and /map/6.tmx.ff (battles 0, 1 and 2), /monster.bin (enemy kinds).
Layouts: ../shared/resources.md. Record = (opcode, a, b, c, minPos, maxPos); file
directions 0 up, 1 right, 2 down, 3 left. Every record runs for hero.progress 0..99 unless noted.

Story (all on map 0, 12x16, tile 0 everywhere; a new game puts the hero on tile 63 = (3,5)).
Figures, npcId -> (x,y) [sprite slot]: 2 沙僧 (3,3) [25], 1 猪八戒 (2,4) [24], 0 唐三藏 (4,4) [23],
3 龙女小青 (8,8) [26], 6 金角 (6,12) [0]; 金角 is last in row order, so opcode 15 replaces him.
Scene 0 (new game): 0 16 narration 1 (progress 0..0: the progress-0 form, 2 line groups) | 1 10
caption 2 | 2 0 dialog 3 (唐三藏; 孙悟空 long, 3+ lines; 猪八戒) | 3 1 hero right 2 -> tile 65 |
4 1 hero turns down | 5 12 figure 3 left 3 -> (5,8) | 6 12 figure 3 turns up | 7 2 put figure 6
on tile 90 | 8 0 dialog 4 (金角, 孙悟空) | 9 3 hide figure 6 | 10 14 hide hero | 11 5 scroll
down 8 px x 8 (camera y 0 -> 64, the map's bottom edge: 16 rows x 24 - 320) | 12 10 caption 6
(held there) | 13 5 scroll up 8 px x 8 | 14 13 show hero | 15 6 hero.progress = 1 | 16 10
caption 9 for progress 0..0 only: passed over | 17 16 narration 5 (progress 1..99: later form) |
18 15 figure 0 on the hero's tile | 19 17 two of item 0 | 20 18 code 1 | 21 8 scene 4, face
down, hero tile 65 (currentPage stays 0).
Scene 4: 0 18 code 7 (passed over after opcode 8) | 1 19 龙女小青 joins (party of 5) | 2 0
dialog 1 (龙女小青, 唐三藏, 猪八戒, 沙僧, 孙悟空: reloads the heads opcode 8 dropped) | 3 4 battle 0.
Won -> currentPage 1: scene 1: 0 10 caption 1 | 1 0 dialog 2 (the five) | 2 4 battle 1.
Won -> currentPage 2: scene 2: 0 10 caption 1 | 1 0 dialog 2 (孙悟空, 唐三藏) | 2 4 battle 2.
Won -> currentPage 3: scene 3: 0 16 narration 1 (later form) | 1 11 ending.

Battles, 10x14 maps; start points (party in this order) (3,7) (4,7) (5,7) (6,7) (3,8) (4,8).
Battle 0 = map 2 (sheet 6, nothing blocked): 小妖 (3,5), (7,5); 虎妖 (5,4).
Battle 1 = map 3 (sheet 0, ground tile 3; tile 0 blocked at (0,0), (5,6)):
  小妖 (3,5), (6,5); 虎妖 (4,4), (7,4).
Battle 2 = map 6 (sheet 0, ground tile 3): 小妖 (3,5); 虎妖 (5,4). The stage-2 battle: its
  map keys ask for the unlock of the later chapters until it is paid.
monster.bin block 0 小妖: sprite 9, level 2, exp on kill 200, hp 36, atk 70 def 30 acc 50
  eva 30, move 4, plain attacks only; drops item 0 (50%) else item 1 (50%).
Block 1 虎妖: sprite 13, level 4, exp 300, hp 70, mp 60, atk 80 def 40 acc 80 eva 40, move 4,
  skill 14 (猛擊) at 100%; drops item 3 (100%) else item 4 (100%).
The hero (atk 70) one-shots a 小妖 unless he misses, and the kill's exp (>= 200) levels him up.
Rules the code imposes: opcode 8, or opcode 16 in its progress-0 form, is never a scene's last
record and an opcode-8 target has >= 2 records (else events[eventIndex] overruns and the story
stalls); map 0 holds figures with sprite slots 23-26 (the only place the party's battle sprites
load) and 0 (opcode 15).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def R(op, a=0, b=0, c=0, lo=0, hi=99):
    return struct.pack('>bhhhhh', op, lo, hi, a, b, c)


SP = lambda name, text: [name, text]  # speaker page: {name, text}
CAP = lambda text: [[text]]           # caption: one page of one line

SCENES = [
    ([R(16, 1, lo=0, hi=0), R(10, 2), R(0, 3), R(1, 1, 2), R(1, 2, 0), R(12, 3, 3, 3),
      R(12, 0, 0, 3), R(2, 6, 90), R(0, 4), R(3, 6), R(14), R(5, 2, 8, 8), R(10, 6),
      R(5, 0, 8, 8), R(13), R(6, 1), R(10, 9, lo=0, hi=0), R(16, 5, lo=1), R(15), R(17, 0, 2),
      R(18, 1), R(8, 4, 2, 65)],
     {1: [['唐僧师徒西行取经，', '这一日来到平顶山。'], ['山高林密，', '妖气弥漫。']],
      2: CAP('平顶山'),
      3: [SP('唐三藏', '悟空，前面山势险恶，大家小心。'),
          SP('孙悟空', '师父放心，俺老孙火眼金睛，早看出这山里藏着妖怪。待俺先去探路，'
             '八戒沙僧好生保护师父，若有妖怪出来，看俺一棒打死，保管师父平安过山，'
             '莫要惊慌，也莫要乱走，等俺回来再一同上路。这平顶山上的妖怪若敢来犯，定叫它有来无回。'),
          SP('猪八戒', '猴哥说得轻巧，老猪的肚子可饿了。')],
      4: [SP('金角', '哪里来的和尚，留下唐僧肉来！'), SP('孙悟空', '妖怪休走，吃俺老孙一棒！')],
      5: [['金角逃回洞中，', '唤出一群小妖拦路。']],
      6: CAP('山下妖气冲天'),
      9: CAP('此条不应出现')}),
    ([R(10, 1), R(0, 2), R(4)],
     {1: CAP('莲花洞'),
      2: [SP('唐三藏', '前面就是莲花洞了。'), SP('猪八戒', '又有妖怪，老猪去也。'),
          SP('沙僧', '大师兄，我来助你。'), SP('龙女小青', '小青也来。'),
          SP('孙悟空', '好，一起打进洞去！')]}),
    ([R(10, 1), R(0, 2), R(4)],
     {1: CAP('压龙山'),
      2: [SP('孙悟空', '前面又有妖怪把守。'), SP('唐三藏', '悟空，万事小心。')]}),
    ([R(16, 1), R(11)],
     {1: [['妖魔尽灭，', '师徒继续西行。']]}),
    ([R(18, 7), R(19), R(0, 1), R(4)],
     {1: [SP('龙女小青', '小青愿助大圣一臂之力。'), SP('唐三藏', '善哉，有劳龙女。'),
          SP('猪八戒', '又多一个帮手，好极好极。'), SP('沙僧', '大家一起降妖。'),
          SP('孙悟空', '小妖们，吃俺老孙一棒！')]}),
]


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def block(dialogs):
    out = bytes([len(dialogs)])
    for did, pages in sorted(dialogs.items()):
        out += bytes([did, len(pages)])
        for page in pages:
            out += bytes([len(page)]) + b''.join(utf(s) for s in page)
    return out


def tmx(cols, rows, base, cells):
    grid = [base] * (cols * rows)
    for (x, y), v in cells.items():
        grid[y * cols + x] = v
    return struct.pack('>ii', cols, rows) + b''.join(struct.pack('>i', v) for v in grid)


def monster(tid, sprite, level, exp, hp, mp, atk, dfn, acc, eva, move, skill, chance,
            item1, rank, item2, drop):
    # typeId role sizeClass spriteId level nextLevelExp hp mp attack defense accuracy evasion
    # dodgeChance moveRange attackType elementType weakness resistance expReward rank
    # goldReward dropChance: 32 bytes
    return struct.pack('>hbbbbhhhhhhhbbbbbbhbhb', tid, 0, 0, sprite, level, exp, hp, mp, atk,
                       dfn, acc, eva, 10, move, skill, 0, chance, 0, item1, rank, item2, drop)


START = [(3, 7), (4, 7), (5, 7), (6, 7), (3, 8), (4, 8)]


def battle(tile, enemies, blocked=()):
    cells = {p: 100 + tile for p in START}
    cells.update({p: (k + 2) * 100 + tile for p, k in enemies.items()})
    cells.update({p: 1 for p in blocked})
    return tmx(10, 14, tile, cells)


def main():
    files = {}
    ends, recs, n = [], b'', 0
    for records, _ in SCENES:
        n += len(records)
        ends.append(n)
        recs += bytes([len(records)]) + b''.join(records)
    files['event.bin'] = struct.pack('>h%dh' % len(ends), len(ends), *ends) + recs
    blocks = [block(d) for _, d in SCENES]
    offs, total = [], 0
    for b in blocks:
        total += len(b)
        offs.append(total)
    files['dialog.bin'] = (struct.pack('>h', 4 * len(blocks)) +
                           struct.pack('>%di' % len(offs), *offs) + b''.join(blocks))
    figures = {(3, 3): 2, (2, 4): 1, (4, 4): 0, (8, 8): 3, (6, 12): 6}
    files['map/0.tmx.ff'] = tmx(12, 16, 1, {p: (i + 1) * 100 + 1 for p, i in figures.items()})
    files['map/2.tmx.ff'] = battle(1, {(3, 5): 0, (7, 5): 0, (5, 4): 1})
    files['map/3.tmx.ff'] = battle(4, {(3, 5): 0, (6, 5): 0, (4, 4): 1, (7, 4): 1},
                                   [(0, 0), (5, 6)])
    files['map/6.tmx.ff'] = battle(4, {(3, 5): 0, (5, 4): 1})
    files['monster.bin'] = struct.pack('>h', 2) + \
        monster(0, 9, 2, 200, 36, 0, 70, 30, 50, 30, 4, 0, 0, 0, 50, 1, 50) + \
        monster(1, 13, 4, 300, 70, 60, 80, 40, 80, 40, 4, 14, 100, 3, 100, 4, 100)
    for name, data in files.items():
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
        print('%-14s %5d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
