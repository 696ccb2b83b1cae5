#!/usr/bin/env python3
"""Writes the placeholder resources: sheets, data table, texts and levels in the formats the code reads.

Run from anywhere:  python3 tools/make_resources.py
Output goes to src/main/resources/ (and the two test sheets to src/test/resources/).
The output is deterministic, so running it again gives the same bytes.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MAIN = os.path.join(ROOT, "src", "main", "resources")
TEST = os.path.join(ROOT, "src", "test", "resources")

FONTMAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!:-'()/"


# ---------------------------------------------------------------- sprite sheets

def be32(value):
    return struct.pack(">I", value & 0xFFFFFFFF)


def pack_rows(pixels):
    """Each row: a 0 filter byte, then one palette index per pixel."""
    return b"".join(b"\x00" + bytes(row) for row in pixels)


def idat_tail(pixels):
    """Adler-32 of the rows and CRC-32 of the IDAT chunk Sprite.load builds around them."""
    rows = pack_rows(pixels)
    adler = be32(zlib.adler32(rows))
    zhead = b"\x78\xDA\x01" + struct.pack("<HH", len(rows), len(rows) ^ 0xFFFF)
    return adler + be32(zlib.crc32(b"IDAT" + zhead + rows + adler))


def box(w, h, index=1, x=0, y=0):
    """A frame (x, y, pixel rows) filled with one palette index."""
    return (x, y, [[index] * w for _ in range(h)])


def sheet(width, height, palette, frames, flags=0):
    """palette: list of RGB triples; frames: list of (x, y, pixel rows)."""
    rgb = bytes(c for colour in palette for c in colour)
    body = bytes([flags, width, height, len(palette) % 256]) + rgb
    body += be32(zlib.crc32(b"PLTE" + rgb)) + bytes([len(frames)])
    for x, y, pixels in frames:
        body += struct.pack("<BBbB", x, len(pixels[0]), y, len(pixels))
        body += pack_rows(pixels) + idat_tail(pixels)
        # Extra 8-byte blocks, in the order Sprite.load picks them.
        mirrored = [row[::-1] for row in pixels]
        if flags & 0x20:
            body += idat_tail(mirrored)
        if flags & 0x40:
            body += idat_tail(pixels[::-1])
        if flags & 0x60 == 0x60:
            body += idat_tail(mirrored[::-1])
    return struct.pack("<H", len(body)) + body


def plain(width, height, colour, frames=None):
    """A 2-colour placeholder sheet; one full-size frame unless frames are given."""
    return sheet(width, height, [(0, 0, 0), colour], frames or [box(width, height)])


# ---------------------------------------------------------------- other files

def data_table(values):
    assert all(0 <= v < 128 for v in values)
    return bytes([len(values)]) + bytes(values)


def colour_list(palette):
    return bytes([len(palette)]) + bytes(c for colour in palette for c in colour)


def text(entries):
    assert len(entries) == 22 and entries[20] == FONTMAP
    for entry in entries[:20] + entries[21:]:  # entry 20, the font map, is never drawn
        for word in entry.replace("\n", " ").split(" "):
            assert len(word) <= 14, word
        assert all(c in FONTMAP + " \n" for c in entry), entry
    for line in entries[21].split("\n"):
        assert len(line) < 20, line
    return ";".join(entries).encode("ascii")


def levels(rows_per_level):
    out = bytes([len(rows_per_level)])
    for rows in rows_per_level:
        assert all(len(row) == 13 for row in rows) and len(rows) <= 20
        assert not any(1 <= c <= 5 or 20 <= c <= 24 for c in rows[0])
        cells = bytes(c for row in rows for c in row)
        out += struct.pack("<H", len(cells)) + cells
    return out


# ---------------------------------------------------------------- contents

MENU_EN = ["CONTINUE", "NEW GAME", "GALLERY", "HELP", "MORE GAMES", "EXIT", "LEVEL",
           "PRESS 5", "LEVEL COMPLETE", "GAME OVER", "LOADING", "BEST", "SCORE", "BACK",
           "NEXT", "MENU", "EXIT GAME?", "YES", "NO",
           "START A NEW GAME? PROGRESS WILL BE LOST.", FONTMAP]
MENU_DE = ["WEITER", "NEUES SPIEL", "GALERIE", "HILFE", "MEHR SPIELE", "ENDE", "LEVEL",
           "TASTE 5", "LEVEL GESCHAFFT", "SPIEL VORBEI", "LADEN", "BESTE", "PUNKTE", "ZURUECK",
           "WEITER", "MENUE", "SPIEL BEENDEN?", "JA", "NEIN",
           "NEUES SPIEL BEGINNEN? ALLES GEHT VERLOREN.", FONTMAP]

HELP = {
    "k_en": ["WELCOME!", "CHOOSE A GAME", "FROM THE MENU.", "USE LEFT AND", "RIGHT TO MOVE,",
             "UP AND DOWN TO", "CHOOSE, 5 OR", "FIRE TO SELECT.", "THE LEFT SOFT",
             "KEY PAUSES.", "HAVE FUN!"],
    "k_de": ["WILLKOMMEN!", "WAEHLE EIN SPIEL", "IM MENUE.", "LINKS UND RECHTS",
             "BEWEGEN, OBEN UND", "UNTEN WAEHLEN,", "TASTE 5 ODER", "FEUER BESTAETIGT.",
             "DIE LINKE", "SOFTTASTE HAELT", "DAS SPIEL AN.", "VIEL SPASS!"],
    "s_en": ["HOW TO PLAY", "MOVE THE PADDLE", "WITH LEFT AND", "RIGHT.", "PRESS 5 OR FIRE",
             "TO LAUNCH THE", "BALL.", "KEEP THE BALL IN", "PLAY: DO NOT LET",
             "IT FALL PAST THE", "PADDLE.", "BREAK ALL BLOCKS", "TO CLEAR THE", "LEVEL.",
             "WALLS NEVER BREAK.", "SOME BLOCKS GROW", "BACK, OTHERS", "COLOUR THE BALL.",
             "CATCH THE BONUS", "FOR EXTRA POINTS."],
    "s_de": ["SO WIRD GESPIELT", "BEWEGE DEN", "SCHLAEGER MIT", "LINKS UND RECHTS.",
             "TASTE 5 ODER FEUER", "STARTET DEN BALL.", "HALTE DEN BALL IM", "SPIEL: ER DARF",
             "NICHT AM SCHLAEGER", "VORBEI FALLEN.", "ZERSTOERE ALLE", "STEINE, UM DAS",
             "LEVEL ZU SCHAFFEN.", "MAUERN BRECHEN", "NIE. MANCHE STEINE", "WACHSEN NACH,",
             "ANDERE FAERBEN", "DEN BALL.", "FANGE DEN BONUS", "FUER EXTRAPUNKTE."],
    "t_en": ["HOW TO PLAY", "AIM WITH LEFT", "AND RIGHT.", "PRESS FIRE OR 5", "TO SHOOT A",
             "BUBBLE.", "JOIN THREE OR", "MORE BUBBLES OF", "ONE COLOUR TO", "BURST THEM.",
             "BUBBLES LEFT", "HANGING FALL", "DOWN TOO.", "CLEAR ALL THE", "BUBBLES TO WIN",
             "THE LEVEL.", "DO NOT LET THEM", "REACH THE", "BOTTOM.", "GOOD LUCK!"],
    "t_de": ["SO WIRD GESPIELT", "ZIELE MIT LINKS", "UND RECHTS.", "FEUER ODER TASTE 5",
             "SCHIESST EINE", "BLASE AB.", "VERBINDE DREI", "ODER MEHR BLASEN",
             "EINER FARBE, UM", "SIE PLATZEN ZU", "LASSEN.", "HAENGENDE BLASEN",
             "FALLEN DANN AUCH", "HERUNTER.", "RAEUME ALLE", "BLASEN AB, UM DAS",
             "LEVEL ZU SCHAFFEN.", "SIE DUERFEN NICHT", "UNTEN ANKOMMEN.", "VIEL GLUECK!"],
}

DATA = [20, 2, 8, 3, 1, 4, 2, 10, 2, 8, 2, 12, 4, 1, 2,   # 0..14 layout
        0, 0, 96, 10, 3, 0, 0,                              # 15..21 splash colour, delays
        100, 100, 100, 20, 20, 60,                          # 22..27 tint gains, target
        0, 40, 3]                                           # 28 header offset, 29 menu backdrop, 30 levels

E = [0] * 13
LEVELS = [
    # level 1's first block row is full, so the ball's first climb breaks a block
    [E, [1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3], [0, 0, 0, 1, 0, 2, 0, 3, 0, 0, 0, 0, 0], E, E],
    [E, [0, 1, 2, 3, 0, 0, 6, 0, 0, 3, 2, 1, 0], [0, 0, 4, 0, 0, 8, 0, 0, 0, 0, 5, 0, 0],
     [0, 0, 0, 0, 6, 0, 0, 0, 6, 0, 0, 0, 0], E],
    [E, [0, 0, 1, 2, 3, 0, 7, 0, 3, 2, 1, 0, 0], [0, 0, 0, 4, 0, 20, 0, 20, 0, 5, 0, 0, 0], E, E, E],
]

BUBBLES = [(0, 0, 0), (220, 40, 40), (40, 200, 40), (40, 80, 230), (230, 210, 40)]
TEST_PALETTE = [(10, 20, 30), (200, 0, 0), (0, 200, 0), (0, 0, 200)]
TEST_PIXELS = [[1, 2, 3], [3, 3, 1]]

FILES = {
    "k45": data_table(DATA),
    "k13": plain(6, 8, (255, 255, 255), [box(5, 8)] * len(FONTMAP)),
    "k42": colour_list([(64, 64, 64), (128, 128, 128)]),
    "k12": plain(128, 16, (200, 200, 0)),
    "k14": plain(128, 12, (90, 90, 90)),
    "k15": plain(7, 4, (255, 255, 0), [box(7, 4)] * 3),
    "k16": plain(96, 20, (0, 160, 160)),
    "k50": plain(64, 32, (255, 128, 0)),
    "k40": plain(128, 128, (128, 128, 128)),
    # level 1's backdrop has a black ground band in its bottom 16 rows, under the games' footers
    "k01": plain(128, 128, (0, 0, 160), [(0, 0, box(128, 112)[2] + box(128, 16, 0)[2])]),
    "k02": plain(128, 128, (0, 110, 0)),
    "k03": plain(128, 128, (110, 0, 0)),
    "s16": plain(96, 20, (0, 180, 0)),
    "s20": plain(9, 5, (255, 0, 255), [box(5, 5)] + [box(9, 5)] * 24 + [box(5, 5)] * 5
                 + [box(9, 5)] * 2),
    "s21": plain(20, 4, (0, 200, 255), [box(20, 4)]),
    "s22": plain(7, 7, (255, 255, 0)),
    "s23": plain(5, 7, (255, 255, 255), [box(5, 7)] * 10),
    "s24": plain(16, 16, (60, 60, 200)),
    "s30": levels(LEVELS),
    "t16": plain(96, 20, (180, 0, 180)),
    "t20": sheet(12, 12, BUBBLES, [box(12, 12, i) for i in (1, 2, 3, 4)] + [box(5, 5)]),
    "t21": plain(8, 8, (200, 200, 200), [box(8, 8)] * 4),
    "t22": plain(5, 7, (255, 255, 255), [box(5, 7)] * 10),
    "t23": plain(12, 8, (255, 160, 0), [box(12, 8)] * 4),
}
for game in "kst":
    FILES[game + "44"] = text(MENU_EN + ["\n".join(HELP[game + "_en"])])
    FILES[game + "46"] = text(MENU_DE + ["\n".join(HELP[game + "_de"])])
    FILES[game + "60"] = "2;ENGLISH;/{0}44.hex;DEUTSCH;/{0}46.hex".format(game).encode("ascii")

TEST_FILES = {
    "x01": sheet(3, 2, TEST_PALETTE, [(0, 0, TEST_PIXELS)], flags=0x60),
    "x02": sheet(3, 2, TEST_PALETTE, [(0, 0, TEST_PIXELS)]),
}


def main():
    for folder, files in ((MAIN, FILES), (TEST, TEST_FILES)):
        os.makedirs(folder, exist_ok=True)
        for name, data in sorted(files.items()):
            with open(os.path.join(folder, name + ".hex"), "wb") as f:
                f.write(data)
            print("%-40s %6d bytes" % (os.path.relpath(os.path.join(folder, name + ".hex"), ROOT), len(data)))


if __name__ == "__main__":
    main()
