#!/usr/bin/env python3
"""Writes src/main/resources/standard.eep, the bundled emoticon pack read by ImageLoader.

Pack layout: entries of (Java writeUTF name, writeInt length, bytes). The entry "index" is UTF-8 text,
one emoticon a line: "<image entry> <width> <height> <networks> <shortcut> [<shortcut> ...]"
(networks "*" = all, or names joined by ","; the first shortcut is the one the picker inserts).
The other entries are 19x19 PNG images, drawn here.
It also writes the extra packs the gateway stand-in serves under /emos/ (stubs/data/emos/<network in
lower case>xtrapack.eep, the names MessagingNetwork.getXtraPackFile gives), each for its own network.
Usage: python3 make_eep.py
"""
import os
import struct
import zlib

SIZE = 19
YELLOW = (255, 210, 40, 255)
EDGE = (120, 80, 0, 255)
DARK = (40, 20, 0, 255)
RED = (200, 30, 30, 255)
BLUE = (60, 120, 230, 255)
CLEAR = (0, 0, 0, 0)

# image entry, shortcuts (the first one is inserted by the picker), features drawn on the face
EMOTICONS = [
    ("smile", [":)", ":-)"], "smile"),
    ("sad", [":(", ":-("], "sad"),
    ("wink", [";)", ";-)"], "wink"),
    ("grin", [":D", ":-D"], "grin"),
    ("tongue", [":P", ":-P", ":p", ":-p"], "tongue"),
    ("surprised", [":O", ":-O", ":o", ":-o"], "surprised"),
]

# the extra emoticons of every downloadable pack (entry names get the pack's prefix)
EXTRAS = [
    ("cool", ["8)", "B-)"], "cool"),
    ("angry", [":@", ":-@"], "angry"),
    ("cry", [":'(", ";("], "cry"),
    ("heart", ["<3", "(L)"], "heart"),
]

# MessagingNetwork names (toString) of the networks that have a pack to download
NETWORKS = ["MSN", "Yahoo", "AIM", "GTalk", "MySpace", "ICQ", "FBCONNECT", "Hyves"]


def face(kind):
    c = (SIZE - 1) / 2.0
    px = [[CLEAR] * SIZE for _ in range(SIZE)]
    for y in range(SIZE):
        for x in range(SIZE):
            d = ((x - c) ** 2 + (y - c) ** 2) ** 0.5
            if d <= c - 0.5:
                px[y][x] = YELLOW
            elif d <= c + 0.5:
                px[y][x] = EDGE

    def dot(x, y, col=DARK):
        px[y][x] = col

    if kind == "heart":
        for y in range(SIZE):
            for x in range(SIZE):
                u, v = (x - c) / 7.0, (c - y) / 7.0 + 0.2
                px[y][x] = RED if (u * u + v * v - 1) ** 3 - u * u * v ** 3 <= 0 else CLEAR
        return px
    if kind == "angry":
        for y in range(SIZE):
            for x in range(SIZE):
                if px[y][x] == YELLOW:
                    px[y][x] = (240, 120, 60, 255)
        for x, y in ((5, 4), (6, 5), (7, 5), (13, 4), (12, 5), (11, 5)):
            dot(x, y)
    if kind == "cool":
        for x in range(4, 15):
            dot(x, 6)
        for x in list(range(4, 9)) + list(range(10, 15)):
            dot(x, 7)

    # eyes
    for y in (6, 7):
        dot(6, y)
        if kind == "wink":
            continue
        dot(12, y)
    if kind == "wink":
        for x in (11, 12, 13):
            dot(x, 7)
    # mouth
    if kind in ("smile", "wink", "tongue", "cool"):
        for x in range(6, 13):
            dot(x, 13 if 7 <= x <= 11 else 12)
        if kind == "tongue":
            for x in (9, 10):
                dot(x, 14, RED)
                dot(x, 15, RED)
    elif kind in ("sad", "angry", "cry"):
        if kind == "cry":
            for y in (9, 10, 11):
                dot(6, y, BLUE)
        for x in range(6, 13):
            dot(x, 12 if 7 <= x <= 11 else 13)
    elif kind == "grin":
        for y in (11, 12, 13):
            for x in range(5 + (y - 11), 14 - (y - 11)):
                dot(x, y)
    elif kind == "surprised":
        for x, y in ((8, 11), (9, 11), (10, 11), (7, 12), (11, 12), (7, 13), (11, 13), (8, 14), (9, 14), (10, 14)):
            dot(x, y)
    return px


def png(px):
    raw = b"".join(b"\x00" + b"".join(bytes(p) for p in row) for row in px)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    ihdr = struct.pack(">IIBBBBB", SIZE, SIZE, 8, 6, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")


def entry(name, data):
    n = name.encode("utf-8")
    return struct.pack(">H", len(n)) + n + struct.pack(">i", len(data)) + data


def write_pack(path, emoticons, networks):
    index = "".join("%s %d %d %s %s\n" % (name, SIZE, SIZE, networks, " ".join(tags)) for name, tags, _ in emoticons)
    pack = entry("index", index.encode("utf-8"))
    for name, _, kind in emoticons:
        pack += entry(name, png(face(kind)))
    with open(path, "wb") as f:
        f.write(pack)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    write_pack(os.path.join(here, "..", "resources", "standard.eep"), EMOTICONS, "*")
    emos = os.path.join(here, "..", "..", "..", "stubs", "data", "emos")
    if not os.path.isdir(emos):
        os.makedirs(emos)
    for network in NETWORKS:
        prefix = network.lower()
        extras = [(prefix + "_" + name, tags, kind) for name, tags, kind in EXTRAS]
        write_pack(os.path.join(emos, prefix + "xtrapack.eep"), extras, network)


if __name__ == "__main__":
    main()
