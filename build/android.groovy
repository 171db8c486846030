// Runs in generate-sources (gmavenplus). Resolves the Android libraries named in the pom properties
// android.compile / android.test (Gradle-like, see below) and makes them usable by Maven:
//  1. unpacks every .aar, repoints the resolved artifact to its classes.jar and marks it
//     "added to classpath" so kotlin/javac/surefire see it (compile and test classpaths);
//  2. drops android:* attributes unknown to the API 29 framework-res.apk from the AAR resources;
//  3. runs Debian's aapt (v1) over app + AAR resources -> target/android/resources.ap_,
//     library R classes (--extra-packages) -> target/generated-sources/aapt;
//  4. checks the hand-written app R.java against the ids aapt assigned (res/values/public.xml);
//  5. writes com/android/tools/test_config.properties for Robolectric (binary resources).
import java.util.zip.ZipFile
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion

def base = project.basedir
def target = new File(project.build.directory)
def pkg = project.properties['android.package']
def frameworkRes = project.properties['framework.res']
def aarRoot = new File(target, 'aars')
def androidOut = new File(target, 'android')
def genDir = new File(target, 'generated-sources/aapt')
def aapt = 'aapt'

if (!new File(frameworkRes).exists())
    throw new IllegalStateException("$frameworkRes missing: apt-get install aapt android-framework-res")

// Public android:attr names of the framework we compile resources against.
def fwAttrs = [] as Set
def dump = [aapt, 'dump', 'resources', frameworkRes].execute()
dump.consumeProcessErrorStream(System.err)
dump.inputStream.eachLine { l ->
    def m = l =~ /spec resource 0x0101\w+ android:attr\/(\w+): flags=0x40000000/
    if (m) fwAttrs << m[0][1]
}
if (dump.waitFor() != 0 || fwAttrs.size() < 1000) throw new IllegalStateException("cannot read $frameworkRes")

def unknownAndroidAttr = { String name -> !fwAttrs.contains(name) }
def stripped = [] as SortedSet
def filterXml = { File f ->
    def text = f.getText('UTF-8')
    def out = text
    if (f.parentFile.name.startsWith('values')) {
        out = out.replaceAll(/<attr\s+name="android:(\w+)"[^>]*?\/>/) { all, n -> if (unknownAndroidAttr(n)) { stripped << n; '' } else all }
        out = out.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*>.*?<\/item>/) { all, n -> if (unknownAndroidAttr(n)) { stripped << n; '' } else all }
        out = out.replaceAll(/<id\s+name=/, '<item type="id" name=')   // aapt2-only shorthand
    } else {
        out = out.replaceAll(/\sandroid:(\w+)="[^"]*"/) { all, n -> if (unknownAndroidAttr(n)) { stripped << n; '' } else all }
    }
    if (out != text) f.setText(out, 'UTF-8')
}


// ---- resolve the Android dependency graph (Gradle-like: highest version wins, aar/jar by POM packaging)

def system = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def ver = { String v -> new ComparableVersion(v) }
def coords = { String prop -> (project.properties[prop] ?: '').split(/\s+/).findAll { it } }
def fromRange = { String v ->   // "[1.9.3]", "[1.9.3,1.9.3]", "[1.0,)": take the lowest admissible version
    v.startsWith('[') || v.startsWith('(') ? v.replaceAll(/[\[\]()]/, '').split(',')[0].trim() : v }

// <dependencyManagement> (e.g. the imported compose-bom) acts like a Gradle platform: a minimum version
// for the module and for its KMP "-android"/"-jvm" variant.
def managed = [:]
project.dependencyManagement?.dependencies?.each { managed[it.groupId + ':' + it.artifactId] = it.version }
def constraints = [:]     // <dependencyManagement> of visited POMs (Gradle publishes its constraints there)
def platform = { String g, String a, String v ->
    [managed[g + ':' + a], managed[g + ':' + a.replaceFirst(/-(android|jvm)$/, '')], constraints[g + ':' + a]]
        .findAll { it != null }.inject(v) { acc, m -> ver(m) > ver(acc) ? m : acc }
}

def best = [:]            // groupId:artifactId -> [version, scope]
def kmpRoots = [] as Set  // KMP umbrella modules (X whose POM points at X-android / X-jvm)
def expanded = [] as Set
['compile', 'test'].each { scope ->
    def queue = new ArrayDeque(coords("android.${scope}").collect { def p = it.split(':'); [p[0], p[1], p[2]] })
    while (queue) {
        def (g, a, v0) = queue.poll()
        def v = platform(g, a, v0)
        String ga = g + ':' + a
        def cur = best[ga]
        if (cur != null && ver(v) <= ver(cur[0])) continue
        best[ga] = [v, cur?.getAt(1) ?: scope]
        if (!expanded.add(ga + ':' + v)) continue
        def desc = system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(
                new org.eclipse.aether.artifact.DefaultArtifact(g, a, 'pom', v), repos, null))
        desc.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.each { d ->
            def da = d.artifact
            if (da.groupId == g && da.artifactId in [a + '-android', a + '-jvm']) kmpRoots << ga
            queue << [da.groupId, da.artifactId, fromRange(da.version)]
        }
        desc.managedDependencies.each { d ->   // a constraint only matters for a module that is in the graph
            def da = d.artifact
            String cga = da.groupId + ':' + da.artifactId
            def cv = fromRange(da.version)
            if (constraints[cga] == null || ver(cv) > ver(constraints[cga])) constraints[cga] = cv
            if (best[cga] != null && ver(cv) > ver(best[cga][0])) queue << [da.groupId, da.artifactId, cv]
        }
    }
}
kmpRoots.each { best.remove(it) }
['org.jetbrains.kotlin:kotlin-stdlib-common'].each { best.remove(it) }

// Maven already resolved the rest (kotlin-stdlib, robolectric, ...): keep the higher version of any overlap.
def mavenArtifacts = new LinkedHashSet(project.artifacts)
mavenArtifacts.each { ma ->
    String ga = ma.groupId + ':' + ma.artifactId
    if (best[ga] == null) return
    if (ver(best[ga][0]) > ver(ma.version)) project.artifacts.remove(ma) else best.remove(ga)
}
def lrm = rs.localRepositoryManager
def requests = best.collect { ga, vs ->
    def (g, a) = ga.split(':')
    def pom = new File(lrm.repository.basedir, lrm.getPathForLocalArtifact(new org.eclipse.aether.artifact.DefaultArtifact(g, a, 'pom', vs[0])))
    def ext = (pom.exists() && pom.getText('UTF-8') =~ /<packaging>aar<\/packaging>/) ? 'aar' : 'jar'
    new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(g, a, ext, vs[0]), repos, null)
}
system.resolveArtifacts(rs, requests).each { r ->
    def a = r.artifact
    def h = new org.apache.maven.artifact.handler.DefaultArtifactHandler(a.extension)
    h.addedToClasspath = true
    def ma = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId, a.version,
            best[a.groupId + ':' + a.artifactId][1], a.extension, null, h)
    ma.file = a.file
    ma.resolved = true
    project.artifacts.add(ma)
}
if (session.userProperties['android.printDeps'] == 'true')
    project.artifacts.sort { "${it.groupId}:${it.artifactId}" }.each { log.info("  ${it.groupId}:${it.artifactId}:${it.type}:${it.version}:${it.scope}") }

def resDirs = []
def extraPackages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def aar = a.file
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.text != aar.path) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().each { e ->
                def f = new File(dir, e.name)
                if (e.directory) { f.mkdirs(); return }
                f.parentFile.mkdirs()
                f.withOutputStream { o -> zip.getInputStream(e).withCloseable { o << it } }
            }
        }
        def res = new File(dir, 'res')
        if (res.directory) res.eachFileRecurse { if (it.file && it.name.endsWith('.xml')) filterXml(it) }
        stamp.text = aar.path
    }
    def classesJar = new File(dir, 'classes.jar')
    if (!classesJar.exists()) {   // resource-only AAR: give Maven an empty jar
        new java.util.jar.JarOutputStream(new FileOutputStream(classesJar)).close()
    }
    a.file = classesJar
    a.artifactHandler.addedToClasspath = true
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->   // e.g. emoji2's repackaged.jar
        def h = new org.apache.maven.artifact.handler.DefaultArtifactHandler('jar')
        h.addedToClasspath = true
        def extra = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'jar',
                'libs-' + jar.name.replace('.jar', ''), h)
        extra.file = jar
        project.artifacts.add(extra)
    }
    def res = new File(dir, 'res')
    if (res.list()?.length) resDirs << res
    def m = new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/
    if (m && m[0][1] != pkg) extraPackages << m[0][1]
}
// Maven re-filters project.artifacts for every mojo (setArtifactFilter), from the "resolved" set: make ours stick.
project.resolvedArtifacts = new LinkedHashSet(project.artifacts)
if (stripped) log.info("Dropped android:* attributes missing from ${frameworkRes}: ${stripped}")

androidOut.mkdirs()
genDir.deleteDir(); genDir.mkdirs()
def rtxtDir = new File(androidOut, 'symbols'); rtxtDir.mkdirs()
def apk = new File(androidOut, 'resources.ap_')
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', frameworkRes,
           '-S', new File(base, 'src/main/res').path] +
          resDirs.collectMany { ['-S', it.path] } +
          ['-F', apk.path, '-J', genDir.path, '--output-text-symbols', rtxtDir.path,
           '--extra-packages', extraPackages.join(':')]
def assets = new File(base, 'src/main/assets')
if (assets.directory) cmd += ['-A', assets.path]
log.info("aapt: ${resDirs.size()} AAR res dirs, ${extraPackages.size()} library R packages")
def p = cmd.execute()
def err = new StringBuilder(); p.consumeProcessOutput(err, err)
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n${err}")

// The app's R is hand-written: drop aapt's copy, but check that every hand-written id is what aapt assigned.
def appRJava = new File(genDir, pkg.replace('.', '/') + '/R.java')
appRJava.delete()
def assigned = [:]
new File(rtxtDir, 'R.txt').eachLine { l ->
    def t = l.split(' ')
    if (t.length == 4 && t[0] == 'int') assigned["${t[1]}.${t[2]}"] = Integer.decode(t[3])
}
def handR = new File(base, 'src/main/java/' + pkg.replace('.', '/') + '/R.java')
if (handR.exists()) {
    def bad = []
    def cls = null
    handR.eachLine { l ->
        def c = l =~ /class\s+(\w+)\s*\{/
        if (c) cls = c[0][1]
        (l =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)/).each { all, name, id ->
            def want = Integer.decode(id)
            // names that no resource declares (resources no job uses) are not checked
            if (assigned["${cls}.${name}"] != null && assigned["${cls}.${name}"] != want)
                bad << "R.${cls}.${name}=${id} but aapt assigned ${assigned["${cls}.${name}"] == null ? 'nothing' : String.format('0x%08x', assigned["${cls}.${name}"])}"
        }
    }
    if (bad) throw new IllegalStateException("hand-written R.java disagrees with resources (fix res/values/public.xml):\n  " + bad.join('\n  '))
}

def props = new Properties()
props['android_merged_manifest'] = new File(base, 'src/main/AndroidManifest.xml').path
props['android_resource_apk'] = apk.path
props['android_custom_package'] = pkg
if (assets.directory) props['android_merged_assets'] = assets.path
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.withWriter('UTF-8') { props.store(it, 'generated by build/android.groovy') }
