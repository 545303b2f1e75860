// Files come into the build as they compile. Run by maven-scripting-plugin (phase validate):
// every source under src/main/java, stubs/webrtc and stubs/recorderview except the files listed in
// build/not-built.txt is linked into target/generated-sources/app, which replaces src/main/java
// as the compile source root. Bindings: project (MavenProject), log.
import java.nio.file.Files

File base = project.basedir
File out = new File(project.build.directory, 'generated-sources/app')
out.deleteDir()
def skipped = new File(base, 'build/not-built.txt').readLines()
    .collect { it.replaceAll(/#.*/, '').trim() }.findAll { it }.toSet()
int linked = 0
['src/main/java', 'stubs/webrtc', 'stubs/recorderview'].each { root ->
  File dir = new File(base, root)
  if (!dir.isDirectory()) return
  dir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = base.toPath().relativize(f.toPath()).toString()
    if (skipped.contains(rel) || !(rel.endsWith('.kt') || rel.endsWith('.java'))) return
    File link = new File(out, dir.toPath().relativize(f.toPath()).toString())
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath().toAbsolutePath())
    linked++
  }
}
project.compileSourceRoots.remove(new File(base, 'src/main/java').path)
project.addCompileSourceRoot(out.path)
log.info("sources: ${linked} files built, ${skipped.size()} listed in build/not-built.txt")
return null
