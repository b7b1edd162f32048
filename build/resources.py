#!/usr/bin/env python3
"""Maven's generate-sources step: what the Android build tools would do, with Debian's aapt.

1. Unpacks target/aars/*.aar: their classes into target/classes, their res/ rewritten for aapt1.
2. Pins the app's resource ids to the committed src/main/java/.../R.java (a generated public.xml).
3. Links everything into target/app.ap_ and fails when an id differs from R.java.
4. Writes an R class for each library package and the test_config.properties Robolectric reads.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/welnonor/valink/R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Framework resources newer than the API 29 framework-res.apk that the libraries use, each with its
# id in android-all 35: attr lStar, and the dynamic colours, numbered in this order from 0x0106001d.
NEWER = [('attr', 'lStar', 0x01010647)] + [
    ('color', 'system_%s_%d' % (tone, shade), 0x0106001d + i * 13 + j)
    for i, tone in enumerate(['neutral1', 'neutral2', 'accent1', 'accent2', 'accent3'])
    for j, shade in enumerate([0, 10, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000])]


def run(*cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.exit('%s failed:\n%s%s' % (cmd[0], p.stdout, p.stderr))


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def unpack_aars():
    """Returns [(package, R.txt path, rewritten res dir or None)] for every AAR."""
    libs, macros = [], {}
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        d = os.path.join(T, 'aar', os.path.basename(aar)[:-4])
        if not os.path.isdir(d):
            zipfile.ZipFile(aar).extractall(d)
            for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
                if os.path.exists(jar):
                    zipfile.ZipFile(jar).extractall(os.path.join(T, 'classes'))
        package = re.search(r'package="([^"]+)"', read(os.path.join(d, 'AndroidManifest.xml'))).group(1)
        res = os.path.join(d, 'res')
        for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(f)))
        libs.append((package, os.path.join(d, 'R.txt'), res if os.path.isdir(res) else None))
    out = []
    for package, rtxt, res in libs:
        fixed = None
        if res:
            fixed = os.path.join(T, 'aar-res', package)
            shutil.rmtree(fixed, ignore_errors=True)
            for f in glob.glob(os.path.join(res, '*', '*')):
                folder = os.path.basename(os.path.dirname(f))
                target = os.path.join(fixed, folder, os.path.basename(f))
                os.makedirs(os.path.dirname(target), exist_ok=True)
                if f.endswith('.xml'):
                    write(target, rewrite(read(f), folder.startswith('values'), macros))
                else:
                    shutil.copy(f, target)
        out.append((package, rtxt, fixed if fixed and os.path.isdir(fixed) else None))
    return out


def rewrite(text, values, macros):
    """The parts of modern library res/ that aapt1 refuses, said in its older forms."""
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    if not values:
        return text.replace('"@id/', '"@+id/')
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        seen = set()

        def attr(a):
            if a.group(1) in seen:
                return ''
            seen.add(a.group(1))
            return '<attr name="%s"/>' % a.group(1)
        return re.sub(r'<attr\b[^>]*?name="(android:\w+)"[^>]*?/>', attr, m.group(0))
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)


def committed_ids():
    """{(type, java name): id} from the committed R.java."""
    ids, kind = {}, None
    for line in read(R_JAVA).split('\n'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'public static int (\w+) = (-?\d+);', line)
        if m and kind != 'R':
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined_names():
    """{(type, java name): resource name} for what src/main/res defines."""
    names = {}
    for f in glob.glob(os.path.join(APP_RES, '*', '*')):
        folder = os.path.basename(os.path.dirname(f)).split('-')[0]
        if folder == 'values':
            for kind, name in re.findall(r'<(string|color|bool|style) name="([^"]+)"', read(f)):
                names[(kind, name.replace('.', '_'))] = name
        else:
            name = os.path.basename(f).split('.')[0]
            names[(folder, name)] = name
    return names


def pin_ids(ids):
    """public.xml (and an id item for each pinned id) so that aapt gives R.java's ids."""
    names = defined_names()
    public, items, unused = [], [], []
    for (kind, java), value in sorted(ids.items()):
        name = java if kind == 'id' else names.get((kind, java))
        if name is None:
            unused.append('%s/%s' % (kind, java))
            continue
        if kind == 'id':
            items.append('  <item type="id" name="%s"/>' % name)
        public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    print('resources: in R.java, used by no code, so not defined: ' + ' '.join(unused))
    gen = os.path.join(T, 'res-pinned')
    write(os.path.join(gen, 'values', 'public.xml'), '<resources>\n%s\n</resources>\n' % '\n'.join(public + items))
    return gen


def framework_extra():
    """A tiny apk for package android with the framework attributes API 29 lacks."""
    d = os.path.join(T, 'android-extra')
    decl = ''.join(('  <attr name="%s" format="float"/>\n' if kind == 'attr' else '  <color name="%s">#000</color>\n') % name
                   + '  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, i) for kind, name, i in NEWER)
    write(os.path.join(d, 'res', 'values', 'attrs.xml'), '<resources>\n%s</resources>\n' % decl)
    write(os.path.join(d, 'AndroidManifest.xml'),
          '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    apk = os.path.join(T, 'android-extra.apk')
    run('aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'), '-S', os.path.join(d, 'res'),
        '-F', apk)
    return apk


def symbols(rtxt):
    """[(type, name, value text, is array)] of an R.txt."""
    out = []
    for line in read(rtxt).split('\n'):
        m = re.match(r'(int\[\]|int) (\w+) (\w+) (.*)', line)
        if m:
            out.append((m.group(2), m.group(3), m.group(4), m.group(1) == 'int[]'))
    return out


def library_r(libs, final):
    table = {(k, n): (v, arr) for k, n, v, arr in symbols(final)}
    done = {'com.welnonor.valink'}
    for package, rtxt, _ in libs:
        if package in done or not os.path.exists(rtxt):
            continue
        done.add(package)
        classes = {}
        for kind, name, _, _ in symbols(rtxt):
            if (kind, name) in table:  # a few old symbols have no value in this set of libraries
                v, arr = table[(kind, name)]
                field = 'int[] %s = %s;' % (name, v) if arr else 'int %s = %s;' % (name, v)
                classes.setdefault(kind, []).append('    public static final ' + field)
        body = ''.join('  public static final class %s {\n%s\n  }\n' % (k, '\n'.join(f)) for k, f in classes.items())
        write(os.path.join(T, 'generated-sources', 'r', *package.split('.'), 'R.java'),
              'package %s;\n\npublic final class R {\n%s}\n' % (package, body))


def main():
    libs = unpack_aars()
    ids = committed_ids()
    pinned = pin_ids(ids)
    out = os.path.join(T, 'r-out')
    os.makedirs(out, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-S', APP_RES, '-S', pinned]
    for _, _, res in libs:
        if res:
            cmd += ['-S', res]
    cmd += ['-I', FRAMEWORK, '-I', framework_extra(), '-F', os.path.join(T, 'app.ap_'),
            '-J', out, '--output-text-symbols', out]
    run(*cmd)
    final = os.path.join(out, 'R.txt')
    linked = {(k, n): int(v, 16) for k, n, v, arr in symbols(final) if not arr}
    wrong = ['%s/%s: R.java %#x, linked %#x' % (k, n, v, linked.get((k, n), 0))
             for (k, n), v in sorted(ids.items()) if (k, n) in linked and linked[(k, n)] != v]
    if wrong:
        sys.exit('resources: ids differ from the committed R.java:\n' + '\n'.join(wrong))
    library_r(libs, final)
    write(os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'),
          'android_resource_apk=%s\nandroid_merged_manifest=%s\n' % (os.path.join(T, 'app.ap_'), MANIFEST))


if __name__ == '__main__':
    main()
