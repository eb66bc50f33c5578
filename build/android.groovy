/*
 * Build step run by gmavenplus before compiling: Maven puts no AAR on a class path, so this collects the AAR
 * dependencies named in the pom (property android.aars) with their transitive graph under the pom's BOM, keeps the highest version
 * of each library, extracts every AAR's classes.jar onto the compile and test class paths, and links the app's
 * and the libraries' resources with aapt into the resource APK and the library R classes that Robolectric loads.
 */
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
repoSession.dependencyGraphTransformer = null // every version stays in the graph; the highest wins below
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)

def collect = new CollectRequest((Dependency) null, repos)
project.properties['android.aars'].split(/[\s,]+/).findAll { it }.each {
    collect.addDependency(new Dependency(new DefaultArtifact(it), 'compile'))
}
// The BOM pins the androidx versions, as exact ranges such as [1.5.0] name versions that Maven Central lacks.
def bom = new DefaultArtifact(project.properties['android.bom'])
collect.managedDependencies = system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(bom, repos, null)).managedDependencies
def graph = system.collectDependencies(repoSession, collect).root
def key = { a -> "${a.groupId}:${a.artifactId}" as String }
def best = [:]
def seen = new IdentityHashMap()
def survey
survey = { node ->
    if (seen.put(node, true)) return
    def a = node.artifact
    if (a != null && (best[key(a)] == null || new ComparableVersion(a.version) > new ComparableVersion(best[key(a)].artifact.version))) best[key(a)] = node
    node.children.each { survey(it) }
}
survey(graph)
def kept = new LinkedHashMap()
def walk
walk = { node ->
    def chosen = best[key(node.artifact)]
    if (kept.containsKey(key(chosen.artifact))) return
    kept[key(chosen.artifact)] = chosen.artifact
    chosen.children.each { walk(it) }
}
graph.children.each { walk(it) }

def onPath = project.artifacts.collect { "${it.groupId}:${it.artifactId}" as String } as Set
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def added = []
// A jar from an AAR's libs/ gets its name as classifier, so it is not taken for the AAR's classes.jar.
def addToPath = { a, File file, String classifier = null ->
    def artifact = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId, a.version, 'compile', 'jar', classifier, handler)
    artifact.file = file
    added << artifact
}
def resolve = { a, ext ->
    try {
        system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(a.groupId, a.artifactId, ext, a.version), repos, null)).artifact.file
    } catch (Exception ignored) { null }
}
def aarDir = new File(target, 'aar')
aarDir.mkdirs()
def resDirs = []
def packages = [] as LinkedHashSet
def unpackAar = { a, File aar ->
    def zip = new ZipFile(aar)
    zip.entries().each { e ->
        if (e.directory) return
        def out = null
        if (e.name == 'classes.jar') out = new File(aarDir, "${a.artifactId}-${a.version}.jar")
        else if (e.name.startsWith('libs/') && e.name.endsWith('.jar')) out = new File(aarDir, "${a.artifactId}-${a.version}-${new File(e.name).name}")
        else if (e.name.startsWith('res/')) out = new File(aarDir, "${a.groupId}/${a.artifactId}/${e.name}")
        else if (e.name == 'AndroidManifest.xml') packages << (zip.getInputStream(e).text =~ /package="([^"]+)"/)[0][1]
        if (out == null) return
        out.parentFile.mkdirs()
        zip.getInputStream(e).withStream { s -> out.bytes = s.bytes }
        // aapt 1 knows ids only in their long form, and API 29's framework has no lStar
        if (e.name.endsWith('.xml')) out.text = out.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:lStar"\s*\/>/, '').replaceAll(/android:lStar="[^"]*"/, '')
        if (out.name.endsWith('.jar')) addToPath(a, out, e.name.startsWith('libs/') ? new File(e.name).name - '.jar' : null)
    }
    zip.close()
    def res = new File(aarDir, "${a.groupId}/${a.artifactId}/res")
    if (res.directory) resDirs << res
}
// AARs that Maven itself resolved (androidx.test:monitor from Robolectric) are swapped for their classes too.
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    unpackAar(a, a.file)
    a.file = new File(aarDir, "${a.artifactId}-${a.version}.jar")
    a.artifactHandler = handler
}
kept.values().findAll { !onPath.contains(key(it)) }.each { a ->
    def aar = resolve(a, 'aar')
    if (aar != null) unpackAar(a, aar)
    else {
        def jar = resolve(a, 'jar')
        if (jar == null) throw new IllegalStateException("cannot resolve ${a}")
        addToPath(a, jar)
    }
}
// Maven recomputes project.artifacts from the resolved set before each plugin, so the jars join that set.
project.resolvedArtifacts = new LinkedHashSet(project.@resolvedArtifacts + added)

// Resources: the app's res/ with every library's, linked against the framework like a real build.
def base = project.basedir
def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
packages.remove('com.dorvovia.starledger')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', project.properties['android.framework'],
           '-S', new File(base, 'src/main/res').path] + resDirs.collectMany { ['-S', it.path] } +
          ['--extra-packages', packages.join(':'), '-m', '-J', gen.path, '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n${err}")
// The app's own R stands in src/main/java with its fixed ids (res/values/public.xml keeps them).
new File(gen, 'com/dorvovia/starledger/R.java').delete()
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_custom_package=com.dorvovia.starledger
"""
