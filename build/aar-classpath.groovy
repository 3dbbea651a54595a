// Runs inside Maven (gmavenplus-plugin, phase initialize), after Maven has resolved the project's
// dependencies. Maven downloads AARs but never puts them on a class path, and javac/kotlinc cannot
// read an .aar. For every resolved artifact of type "aar" (direct or transitive, any scope) this:
//   1. extracts classes.jar, libs/*.jar, res/, AndroidManifest.xml and R.txt into
//      target/aar/<groupId>/<artifactId>-<version>/  (build/android-res.sh links the res/ dirs);
//   2. re-points the artifact at its classes.jar and marks it as a class-path artifact, so that
//      kotlinc, kapt, javac and surefire see it with its own scope (compile, runtime or test);
//   3. writes target/aar/aars.txt, the extracted dirs in resolution order, for build/android-res.sh.
import java.util.zip.ZipFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def out = new File(project.build.directory, 'aar')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

def wanted = { String n -> n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt' || n.startsWith('res/') || (n.startsWith('libs/') && n.endsWith('.jar')) }
int count = 0
List<String> extraJars = []
List<File> dirs = []
project.artifacts.findAll { it.type == 'aar' && it.file != null && it.file.name.endsWith('.aar') }.each { a ->
    File dir = new File(out, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, '.extracted')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory && wanted(it.name) }.each { e ->
                File target = new File(dir, e.name)
                if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) throw new IllegalStateException("bad entry ${e.name} in ${a.file}")
                target.parentFile.mkdirs()
                zip.getInputStream(e).withCloseable { Files.copy(it, target.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            }
        }
        stamp.text = a.file.path
    }
    File classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        // a resource-only AAR: an empty jar keeps every class path valid
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    File libs = new File(dir, 'libs')
    if (libs.isDirectory()) libs.eachFileMatch(~/.*\.jar/) { extraJars << it.path }
    a.file = classes
    a.artifactHandler = handler
    dirs << dir
    count++
}
// the AAR dirs of this build, nearest dependencies first (Maven's resolution order): build/android-res.sh
// links their res/ in this order (first wins on clashes); dirs of versions no longer used are removed
out.mkdirs()
new File(out, 'aars.txt').text = dirs.collect { it.path }.join('\n') + '\n'
def keep = dirs.collect { it.canonicalPath } as Set
out.eachDir { g -> g.eachDir { d -> if (!(d.canonicalPath in keep)) d.deleteDir() } }
if (extraJars) {
    // none of the current AARs bundle jars; fail loudly rather than silently drop them
    throw new IllegalStateException("AARs with bundled libs/*.jar need handling: ${extraJars}")
}
log.info("aar-classpath: ${count} AARs put on the class path")
