#!/usr/bin/env python3
"""Writes src/main/resources/castaway.dat (Castaway's script entries) from tools/castaway/entries.txt."""
import os
import struct
import sys

# Values of each field id, as ScriptEntry.readFrom reads them: i int, s short, b byte, z boolean,
# f decimal stored as a 32.32 fixed-point long, [..] a short count then that many rows.
FIELDS = {0: "i[iiis]", 1: "iii", 7: "izi", 10: "iifs[ib]", 15: "ibsii[s]ii",
          16: "ii", 17: "bb", 18: "iiii", 19: "ssss", 20: "ii"}
HEADER = "iisii"  # type, parent, duration, flags, param

here = os.path.dirname(os.path.abspath(__file__))
source = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, "entries.txt")
target = sys.argv[2] if len(sys.argv) > 2 else os.path.join(here, "..", "..", "src", "main", "resources", "castaway.dat")


def value(kind, token):
    if kind == "z":
        return struct.pack(">?", {"true": True, "false": False}[token])
    if kind == "f":
        return struct.pack(">q", round(float(token) * (1 << 32)))
    return struct.pack({"i": ">i", "s": ">h", "b": ">b"}[kind], int(token, 0))


def pack(spec, tokens, where):
    out = b""
    tokens = [t for t in tokens if t != "|"]
    while spec:
        if spec[0] == "[":
            row, spec = spec[1:spec.index("]")], spec[spec.index("]") + 1:]
            if tokens[:1] != ["["] or "]" not in tokens:
                sys.exit("%s: expected a [ ... ] list" % where)
            items, tokens = tokens[1:tokens.index("]")], tokens[tokens.index("]") + 1:]
            if len(items) % len(row):
                sys.exit("%s: list of %d values is not rows of %d" % (where, len(items), len(row)))
            out += struct.pack(">h", len(items) // len(row))
            for k, token in enumerate(items):
                out += value(row[k % len(row)], token)
        else:
            if not tokens or tokens[0] in "[]":
                sys.exit("%s: too few values" % where)
            out += value(spec[0], tokens.pop(0))
            spec = spec[1:]
    if tokens:
        sys.exit("%s: extra values %s" % (where, tokens))
    return out


entries = []  # [header bytes, [field bytes]]
for number, line in enumerate(open(source, encoding="utf-8"), 1):
    tokens = line.split("#")[0].replace("[", " [ ").replace("]", " ] ").split()
    where = "%s:%d" % (source, number)
    if not tokens:
        continue
    if tokens[0] == "entry":
        if not -1 <= int(tokens[2], 0) < len(entries):
            sys.exit("%s: parent must be -1 or an earlier entry" % where)
        entries.append([pack(HEADER, tokens[1:], where), []])
    else:
        if not entries:
            sys.exit("%s: field before the first entry" % where)
        field = int(tokens[0])
        entries[-1][1].append(struct.pack(">i", field) + pack(FIELDS.get(field, ""), tokens[1:], where))

data = struct.pack(">i", len(entries))
for header, fields in entries:
    data += header + struct.pack(">h", len(fields)) + b"".join(fields)
os.makedirs(os.path.dirname(target), exist_ok=True)
with open(target, "wb") as out:
    out.write(data)
print("%s: %d entries, %d bytes" % (os.path.normpath(target), len(entries), len(data)))
