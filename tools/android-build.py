#!/usr/bin/env python3
"""Android resource step of the Maven build (no Android SDK needed).

Usage: android-build.py BASEDIR BUILDDIR AAPT FRAMEWORK_RES_APK

Reads the AARs that maven-dependency-plugin copied to BUILDDIR/aar-files and:
 1. unpacks each AAR's classes.jar (and libs/*.jar) into BUILDDIR/classes, so javac, kotlinc
    and surefire see them (Maven itself cannot put a jar nested in an .aar on a classpath);
 2. copies each AAR's res/, leaving out resource dirs for API levels above the framework
    (-v30 and up: aapt v1 only knows the API-29 framework) and renaming the one newer
    framework attr used in a styleable (android:lStar) so the styleable index field keeps its name;
 3. writes public.xml from the app's own checked-in R.java, so aapt assigns exactly those ids;
 4. runs aapt v1 once over app res + all library res (--auto-add-overlay, --extra-packages):
    BUILDDIR/android/resources.ap_ and library R classes in BUILDDIR/generated-sources/aapt
    (the app package's R.java is dropped when src/main/java already has one);
 5. writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base, build, aapt, framework = sys.argv[1:5]
MAX_API = 29  # API level of framework-res.apk
src = os.path.join(base, 'src', 'main')
manifest = os.path.join(src, 'AndroidManifest.xml')
work = os.path.join(build, 'android')
gen = os.path.join(build, 'generated-sources', 'aapt')
classes = os.path.join(build, 'classes')
testcfg = os.path.join(build, 'generated-test-resources', 'android', 'com', 'android', 'tools')
for d in (work, gen):
    shutil.rmtree(d, ignore_errors=True)
for d in (work, gen, classes, testcfg):
    os.makedirs(d, exist_ok=True)

pkg_re = re.compile(r'<manifest[^>]*?\spackage\s*=\s*"([^"]+)"', re.S)
app_pkg = pkg_re.search(open(manifest, encoding='utf-8').read()).group(1)


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if n.endswith('/') or n in ('META-INF/MANIFEST.MF', 'module-info.class'):
                continue
            path = os.path.join(classes, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(n))


def too_new(resdir):  # e.g. values-night-v31: the version qualifier is always last
    m = re.search(r'-v(\d+)$', resdir)
    return m is not None and int(m.group(1)) > MAX_API


def swap_type_ids(apk, gen, swap):
    """Exchange package type ids swap[0] <-> swap[1] in resources.arsc, compiled XML and R.java."""
    import struct
    a, b = swap
    def rid(v):
        if v >> 24 == 0x7f and ((v >> 16) & 0xff) in swap:
            t = (v >> 16) & 0xff
            return (v & 0xff00ffff) | ((b if t == a else a) << 16)
        return v
    def fix_ref(buf, o):  # u32 resource id at o
        struct.pack_into('<I', buf, o, rid(struct.unpack_from('<I', buf, o)[0]))
    def fix_value(buf, o):  # Res_value at o: size u16, res0 u8, dataType u8, data u32
        if buf[o + 3] in (0x01, 0x02, 0x07, 0x08):  # reference, attribute, dynamic ref/attr
            fix_ref(buf, o + 4)
    def chunks(buf, start, end):
        while start < end:
            typ, hsz, size = struct.unpack_from('<HHI', buf, start)
            yield start, typ, hsz, size
            start += size
    def fix_arsc(buf):
        _, hsz, size = struct.unpack_from('<HHI', buf, 0)
        for p, typ, phsz, psize in chunks(buf, hsz, size):
            if typ != 0x0200:
                continue
            type_strings = p + struct.unpack_from('<I', buf, p + 268)[0]
            shsz = struct.unpack_from('<H', buf, type_strings + 2)[0]
            oa, ob = type_strings + shsz + 4 * (a - 1), type_strings + shsz + 4 * (b - 1)
            va, vb = struct.unpack_from('<I', buf, oa)[0], struct.unpack_from('<I', buf, ob)[0]
            struct.pack_into('<I', buf, oa, vb); struct.pack_into('<I', buf, ob, va)
            for c, ctyp, chsz, csize in chunks(buf, p + phsz, p + psize):
                if ctyp in (0x0201, 0x0202) and buf[c + 8] in swap:
                    buf[c + 8] = b if buf[c + 8] == a else a
                if ctyp != 0x0201:
                    continue
                count, estart = struct.unpack_from('<II', buf, c + 12)
                assert not buf[c + 9] & 0x01, 'sparse type chunk'
                for k in range(count):
                    off = struct.unpack_from('<I', buf, c + chsz + 4 * k)[0]
                    if off == 0xFFFFFFFF:
                        continue
                    e = c + estart + off
                    esz, eflags = struct.unpack_from('<HH', buf, e)
                    if eflags & 0x0001:  # map entry: parent, count, then (name, Res_value)*
                        fix_ref(buf, e + 8)
                        n = struct.unpack_from('<I', buf, e + 12)[0]
                        for m in range(n):
                            fix_ref(buf, e + esz + 12 * m)
                            fix_value(buf, e + esz + 12 * m + 4)
                    else:
                        fix_value(buf, e + esz)
    def fix_xml(buf):
        _, hsz, size = struct.unpack_from('<HHI', buf, 0)
        for c, typ, chsz, csize in chunks(buf, hsz, size):
            if typ == 0x0180:  # resource map
                for o in range(c + chsz, c + csize, 4):
                    fix_ref(buf, o)
            elif typ == 0x0102:  # start element
                ext = c + chsz
                astart, asize, acount = struct.unpack_from('<HHH', buf, ext + 8)
                for k in range(acount):
                    fix_value(buf, ext + astart + asize * k + 12)
            elif typ == 0x0104:  # cdata
                fix_value(buf, c + chsz + 4)
    tmp = apk + '.tmp'
    with zipfile.ZipFile(apk) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for info in zin.infolist():
            buf = bytearray(zin.read(info))
            if info.filename == 'resources.arsc':
                fix_arsc(buf)
            elif buf[:4] == b'\x03\x00\x08\x00':
                fix_xml(buf)
            zout.writestr(info, bytes(buf))
    os.replace(tmp, apk)
    for f in glob.glob(os.path.join(gen, '**', '*.java'), recursive=True):
        t = open(f, encoding='utf-8').read()
        t = re.sub(r'0x7f([0-9a-fA-F]{6})', lambda m: '0x%08x' % rid(int('7f' + m.group(1), 16)), t)
        with open(f, 'w', encoding='utf-8') as w:
            w.write(t)


lib_res, lib_pkgs = [], []
for aar in sorted(glob.glob(os.path.join(build, 'aar-files', '*.aar'))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, 'libs', name)
    has_res = False
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n.endswith('/'):
                continue
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                unpack_jar(z.read(n))
            elif n == 'AndroidManifest.xml':
                m = pkg_re.search(z.read(n).decode('utf-8'))
                if m and m.group(1) != app_pkg and m.group(1) not in lib_pkgs:
                    lib_pkgs.append(m.group(1))
            elif n.startswith('res/') and not too_new(n.split('/')[1]):
                data = z.read(n)
                path = os.path.join(out, n)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(data)
                has_res = True
    if has_res:
        lib_res.append(os.path.join(out, 'res'))

# aapt2-only syntax in library XML -> aapt v1 syntax.
macros, xml_files = {}, []
for d in lib_res:
    xml_files += glob.glob(os.path.join(d, '*', '*.xml'))
macro_re = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
for f in xml_files:
    if '/values' in f:
        macros.update(macro_re.findall(open(f, encoding='utf-8').read()))
for f in xml_files:
    t = old = open(f, encoding='utf-8').read()
    if '/values' in f:
        t = macro_re.sub('', t)                                   # <macro> (aapt2 only)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)  # <id/> short form
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)  # android attrs take no format
        t = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', t)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)  # fractions
        t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')  # API 31 attr
    else:
        t = t.replace('"@id/', '"@+id/')  # aapt v1 has no forward references to ids
    if '@macro/' in t:
        t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)].strip(), t)
    if t != old:
        with open(f, 'w', encoding='utf-8') as w:
            w.write(t)

# Generated resources: stand-in attr for android:lStar, and public.xml pinning the app's ids.
extra = os.path.join(work, 'generated-res', 'values')
os.makedirs(extra)
entries = ['<attr name="android_lStar" format="float"/>']
swap = None  # (1, S): aapt v1 insists that type 0x01 is attr ("First type is not attr!")
app_r = os.path.join(src, 'java', *app_pkg.split('.'), 'R.java')
if os.path.exists(app_r):
    # R field names have '.' turned into '_'; recover real names (styles) from the app's values.
    real = {}
    for f in glob.glob(os.path.join(src, 'res', 'values*', '*.xml')):
        for n in re.findall(r'\sname="([^"]+)"', open(f, encoding='utf-8').read()):
            real.setdefault(n.replace('.', '_'), n)
    # Pin only the R.java names that src/main/res defines (values, files, @+id).
    defined = set()
    for f in glob.glob(os.path.join(src, 'res', '*', '*')):
        kind = os.path.basename(os.path.dirname(f)).split('-')[0]
        if kind == 'values':
            for tag, attrs in re.findall(r'<([\w-]+)(\s[^>]*?)/?>', open(f, encoding='utf-8').read()):
                n, k = re.search(r'\sname="([^"]+)"', attrs), re.search(r'\stype="(\w+)"', attrs)
                if n:
                    k = k.group(1) if k else {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                    defined.add((k, n.group(1).replace('.', '_')))
        else:
            defined.add((kind, os.path.basename(f).split('.')[0]))
            if f.endswith('.xml'):
                defined.update(('id', n) for n in re.findall(r'@\+id/(\w+)', open(f, encoding='utf-8').read()))
    pinned, typ = [], None
    for line in open(app_r, encoding='utf-8'):
        m = re.search(r'\bclass\s+(\w+)', line)
        if m and m.group(1) != 'R':
            typ = m.group(1)
            continue
        m = re.search(r'\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]{8}|\d+)\s*;', line)
        if m and typ and typ != 'styleable' and (typ, m.group(1)) in defined:
            pinned.append((typ, real.get(m.group(1), m.group(1)), int(m.group(2), 0)))
    type_ids = {t: (i >> 16) & 0xff for t, _, i in pinned}
    if any(t != 'attr' and v == 1 for t, v in type_ids.items()):
        # build with attr at 0x01 and the type that owns 0x01 at S, swap the two afterwards
        free = [x for x in range(2, 256) if x not in type_ids.values()]
        swap = (1, type_ids.get('attr', free[0]))
    for t, n, i in pinned:
        tid = (i >> 16) & 0xff
        if swap and tid in swap:
            i = (i & 0xff00ffff) | ((swap[1] if tid == swap[0] else swap[0]) << 16)
        entries.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, n, i))
        if t == 'id':  # ids made by @+id in layouts come too late for public.xml: declare them
            entries.append('<item type="id" name="%s"/>' % n)
with open(os.path.join(extra, 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n  %s\n</resources>\n' % '\n  '.join(entries))

apk = os.path.join(work, 'resources.ap_')
cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', manifest, '-I', framework, '-F', apk, '-J', gen,
       '--output-text-symbols', work]
for d in [os.path.join(src, 'res'), os.path.dirname(extra)] + lib_res:
    if os.path.isdir(d):
        cmd += ['-S', d]
if os.path.isdir(os.path.join(src, 'assets')):
    cmd += ['-A', os.path.join(src, 'assets')]
if lib_pkgs:
    cmd += ['--extra-packages', ':'.join(lib_pkgs)]
r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + '\naapt failed: ' + ' '.join(cmd) + '\n')
    sys.exit(1)
if swap:
    swap_type_ids(apk, gen, swap)
if os.path.exists(app_r):  # the checked-in R.java wins; aapt's copy would be a duplicate class
    os.remove(os.path.join(gen, *app_pkg.split('.'), 'R.java'))

with open(os.path.join(testcfg, 'test_config.properties'), 'w', encoding='utf-8') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
            % (apk, manifest, app_pkg))
    if os.path.isdir(os.path.join(src, 'assets')):
        f.write('android_merged_assets=%s\n' % os.path.join(src, 'assets'))
print('android-build: %d libraries with resources, %d R packages, %s' % (len(lib_res), len(lib_pkgs) + 1, apk))
