#!/usr/bin/env python3
# Makes src/main/resources/images.bin: the "IBIB" image table read by LayoutManager.init
# (UTF "IBIB", u16 version, u16 count, count x {UTF name, int32 size, PNG bytes}).
# Every image is a simple placeholder drawn here; an icon of N frames is a horizontal strip N frames wide.
# Also writes src/main/resources/splash_logo.png, splash_wave-large.png and splash_wave-small.png, the splash screen's
# logo and waves (SplashPanel), blank boxes.
import os, struct, zlib

def png(w, h, px):
    # px(x, y) -> (r, g, b, a); writes an 8-bit RGBA PNG
    raw = b''.join(b'\0' + b''.join(bytes(px(x, y)) for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

CLEAR = (0, 0, 0, 0)

def rgb(c):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, 255)

def box(w, h, c):
    return png(w, h, lambda x, y: rgb(c))

def dot(s, c, frames=1, shade=None):
    # a filled circle per frame; shade(i) gives the colour of frame i
    def px(x, y):
        f, x = divmod(x, s)
        r = (s - 1) / 2.0
        col = shade(f) if shade else c
        return rgb(col) if (x - r) ** 2 + (y - r) ** 2 <= (r + 0.3) ** 2 else CLEAR
    return png(s * frames, s, px)

def spin(s, frames, c):
    # a small dot that goes round the frame, one step per frame
    import math
    def px(x, y):
        f, x = divmod(x, s)
        a = 2 * math.pi * f / frames
        cx = (s - 1) / 2.0 + (s / 3.0) * math.cos(a)
        cy = (s - 1) / 2.0 + (s / 3.0) * math.sin(a)
        return rgb(c) if (x - cx) ** 2 + (y - cy) ** 2 <= (s / 6.0) ** 2 else CLEAR
    return png(s * frames, s, px)

def tri(w, h, c, d):
    # a filled triangle pointing d = 'l', 'r' or 'd'
    def px(x, y):
        if d == 'd':
            inside = abs(x - (w - 1) / 2.0) <= (h - 1 - y) * (w / 2.0) / h
        else:
            xx = x if d == 'r' else w - 1 - x
            inside = abs(y - (h - 1) / 2.0) <= (w - 1 - xx) * (h / 2.0) / w
        return rgb(c) if inside else CLEAR
    return png(w, h, px)

def plus(s, c):
    m = s // 2
    return png(s, s, lambda x, y: rgb(c) if (y == m and 1 <= x < s - 1) or (x == m and 1 <= y < s - 1) else CLEAR)

images = []
def add(name, data):
    images.append((name, data))

# widgets
add('arrow_left', tri(7, 11, 0x555555, 'l'))
add('arrow_right', tri(7, 11, 0x555555, 'r'))
for n in ('dd-upr', 'dd-upl', 'dd-botr', 'dd-botl'):
    add(n, box(3, 3, 0x999999))
add('dropdown', tri(9, 9, 0x555555, 'd'))
for state, c in (('idle', 0x2a6ebb), ('hit', 0xf0f8ff)):
    add('btn_blue_%s_left' % state, box(6, 22, c))
    add('btn_blue_%s_repeater' % state, box(1, 22, c))
    add('btn_blue_%s_right' % state, box(6, 22, c))
add('incoming', dot(7, 0x22aa22))
add('outgoing', dot(7, 0xcc2222))
add('traffic', dot(7, 0x888888))
add('input_notok', dot(12, 0xcc2222))
add('input-ok', dot(12, 0x22aa22))

# icons
add('spinner', spin(16, 7, 0x2a6ebb))
add('spinner_s', spin(12, 7, 0x2a6ebb))
add('notconnected', dot(12, 0, 2, lambda f: (0xcc2222, 0x999999)[f]))
add('edit_acc', box(10, 10, 0xf0a030))
add('add', plus(12, 0x22aa22))
add('download', tri(12, 12, 0x2a6ebb, 'd'))
add('star', dot(12, 0xffcc00))
# tree: frame 0 closed group (+), 1 open group (-), 2 empty group (blank)
add('tree', png(27, 9, lambda x, y: rgb(0x555555) if ((y == 4 and 1 <= x % 9 < 8) or (x // 9 == 0 and x % 9 == 4 and 1 <= y < 8)) and x // 9 < 2 else CLEAR))
add('quickbutton', dot(12, 0, 10, lambda f: 0x303030 + 0x101010 * f))
add('dir', box(12, 10, 0xe8c040))
add('dir_up', tri(12, 12, 0xe8c040, 'l'))
add('pic', box(12, 10, 0x40a0e0))
for n, c in (('info', 0x2a6ebb), ('warning', 0xf0a030), ('warn', 0xf0a030), ('camera', 0x555555), ('question', 0x2a9b2a)):
    add(n, dot(20, c))

# networks and presence
nets = (('msn', 0x2a8ee8), ('yahoo', 0x7b1fa2), ('aim', 0xf5c400), ('gtalk', 0x4caf50), ('myspace', 0x1e3c78),
        ('icq', 0x6fbf2a), ('facebook', 0x3b5998), ('hyves', 0xf08c00), ('unsupported_network', 0x999999))
styles = (('status_normal', 0x22aa22), ('status_busy', 0xf0a030), ('status_offline', 0x999999),
          ('status_blocked', 0xcc2222), ('status_pending', 0xffcc00))
for code, c in nets:
    add(code, dot(12, c))
    add(code + '_grey', dot(12, 0xaaaaaa))
    for style, sc in styles:
        add(style + '_' + code, dot(12, sc))
for style, sc in styles[:3]:
    add(style, dot(12, sc))
add('status_normal_ralnerex', dot(12, 0x22aa22))

# layout.xml pictures
add('networks_logo', png(8 * 14, 12, lambda x, y: rgb(nets[x // 14][1]) if x % 14 < 12 and (x % 14 - 5.5) ** 2 + (y - 5.5) ** 2 <= 34 else CLEAR))
add('fbconnect', box(100, 20, 0x3b5998))

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

out = utf('IBIB') + struct.pack('>HH', 1, len(images))
for name, data in images:
    out += utf(name) + struct.pack('>i', len(data)) + data
path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources', 'images.bin')
with open(path, 'wb') as f:
    f.write(out)
print('%d images, %d bytes -> %s' % (len(images), len(out), os.path.normpath(path)))
for name, data in (('splash_logo', box(96, 32, 0x2a6ebb)), ('splash_wave-large', box(120, 24, 0xc0dcf0)), ('splash_wave-small', box(60, 8, 0xffffff))):
    logo = os.path.join(os.path.dirname(path), name + '.png')
    with open(logo, 'wb') as f:
        f.write(data)
    print('-> %s' % os.path.normpath(logo))
