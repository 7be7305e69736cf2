package util;

import gui.TSCreator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * A class which sets Java VM options, and restarts the Java VM
 * if necessary to change these settings.
 * This completely takes care of itself!!!
 */
public class JavaVMOptions {

    /**
     * Defaults to true. The static block clears it only when the code source path ends in neither
     * ".jar" nor ".exe".
     */
    private static boolean is_jar = true;
    private static boolean is_exe = false;
	private static String jar_file = "";
    /**
     * Becomes true at the end of the static block, and isJar() warns when read before that point.
     */
    private static boolean is_jar_is_valid = false;

    static {
        Debug.turnOffDebugMessages();
        try {
            // Absolute path of the file or directory this class was loaded from. When it runs from
            // a jar, this is the jar that gets relaunched.
            jar_file = new File(JavaVMOptions.class.getProtectionDomain()
                        .getCodeSource().getLocation().toURI()).getAbsolutePath();
        } catch (URISyntaxException e) {

        }

        // can be useful when running as a .exe file under Windows
        if(jar_file.endsWith(".exe")) {
            // An ".exe" wrapper counts as a jar for isJar(), but is_exe keeps it out of the
            // first-start relaunch branch in start().
            is_jar = true;
            is_exe = true;
        }
        else if (!jar_file.endsWith(".jar")) {
            // not running from a jar
            is_jar = false;
        }
        is_jar_is_valid = true;

        // The relaunched jar process gets the same handler package through -D on its command line.
        if(System.getProperty("java.protocol.handler.pkgs") != "util.protocols")
            System.setProperty("java.protocol.handler.pkgs", "util.protocols");

        // OpenGL support is added after the URL handlers have been set up
        addOpenGLSupport();
        // Runs after addOpenGLSupport, so the LWJGL entries follow the JOGL entries on both paths.
        addLWJGLSupport();
    }


    /**
     * This is the main function, restarts the Java VM using the same jar file with the
     * max_memory setting set.
     * @param max_memory The maximum memory to allocate.
     * @param args The arguments to the main function (will be passed on intact)
     * @todo This should catch an error if the jar file fails to launch
     */
    public static void start(String max_memory, String[] args, Boolean alreadySpawned) throws IOException {
        Debug.print("Classpath is "+System.getProperty("java.class.path"));
        // This runs before any relaunch decision, so both the parent and the child process apply
        // it.
        if (System.getProperty("java.vm.version").startsWith("1.5")) {
            Debug.print("Detected Java 1.5, applying -Dapple.awt.graphics.UseQuartz=false workaround for Batik bug 47917");
            System.setProperty("apple.awt.graphics.UseQuartz","false");
        }



        Debug.print("Beginning procedure to restart Java VM with "+max_memory+" maximum memory size.");
        boolean first_start = true;
        boolean enough_mem_already = false;
        // A child launched from a jar gets -JavaVMOptions.realstart on its command line, and that
        // marks it as the second start.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-JavaVMOptions.realstart")) {
                Debug.print("Found -JavaVMOptions.realstart argument: this is the second time starting");
                first_start = false;
            }
        }

        // No new process is spawned when the current heap already has over 1000000000 bytes both
        // in total and free, or when the caller says it already spawned. alreadySpawned must not
        // be null, because comparing it to true unboxes it.
        if ((Runtime.getRuntime().totalMemory() > 1000000000 &&
                Runtime.getRuntime().freeMemory() > 1000000000)
                || alreadySpawned == true) {
            first_start = false;
            enough_mem_already = true;
        } else {

            // Every path through this branch ends in System.exit, so this process never returns
            // from start() after spawning.
            System.out.println("Spawning JVM with max memory second time.");

            Debug.print("Heap size is now " + Runtime.getRuntime().maxMemory() + ".Therefore we will " +
                    "spawn a new process with enough heap memory.");

            ArrayList<String> command = new ArrayList<String>();

            // The command array variables represents the commands we should
            // send to the operating system to start the new thread with
            // enough memory.
            command.add("java");
            // max_memory is pasted after -Xmx as is, so it must use JVM size syntax; "1024m" gives
            // "-Xmx1024m".
            command.add("-Xmx" + max_memory);



            if (!is_jar) {
               // Classpath entries are built relative to the location TSCreator was loaded from,
               // going two directories up from it.
               File f=new File(TSCreator.class.getProtectionDomain().
                       getCodeSource().getLocation().getPath());


                String Classpath = System.getProperty("java.class.path")+File.pathSeparator+f.getAbsolutePath()+"/../../build/classes"+
                             File.pathSeparator+f.getAbsolutePath()+"/../../extlib/batik-1.7/*"+
                             File.pathSeparator+f.getAbsolutePath()+"/../../extlib/batik-1.7/extensions/*"+
                             File.pathSeparator+f.getAbsolutePath()+"/../../extlib/batik-1.7/lib/*"+
                             File.pathSeparator+f.getAbsolutePath()+"/../../src"+
                             File.pathSeparator+f.getAbsolutePath()+"/../../extlib/vecmath/vecmath-1.3.1.jar"+
                             File.pathSeparator+f.getAbsolutePath()+"/../../extlib/google-gson-2.2.1/gson-2.2.1.jar";

                command.add("-cp");
                command.add(Classpath);

                // Outside a jar, the child starts by main class instead of with -jar. The marker
                // flags go before the original arguments, which follow unchanged.
                command.add("gui.TSCreator");
                command.add("-alreadySpawned");

            } else {
                command.add("-Djava.protocol.handler.pkgs=util.protocols");
                command.add("-jar");
                command.add(jar_file);
                command.add("-JavaVMOptions.realstart");
                command.add("-alreadySpawned");
            }

            for (int i = 0; i < args.length; i++) {
                command.add(args[i]);
            }

            String[] command_array = new String[command.size()];
            command.toArray(command_array);

            System.out.println("Running command array: " + command.toString());
            Debug.print("Running command array: " + command.toString());

            // exec with an array runs no shell, so the "java" found through the operating system's
            // PATH is started, not necessarily this JVM.
            Process p = Runtime.getRuntime().exec(command_array);
            StreamPipe out = new StreamPipe(p.getInputStream(), System.out);
            StreamPipe err = new StreamPipe(p.getErrorStream(), System.err);
            // stderr is copied on its own thread while stdout is copied on this thread, so
            // neither pipe can fill up and block the child.
            err.start();
            out.run();
            try {
                // The parent exits with the child's exit status, or with 1 if interrupted while
                // waiting.
                int status = p.waitFor();
                err.join();
                System.exit(status);
            } catch (InterruptedException e) {
                System.exit(1);
            }
        }

        // Run in headless mode on the first start
        if (first_start){
            System.setProperty("java.awt.headless", "true");
        }



        // On the first start from a jar, restart the VM with the memory set
        // equal to "max_memory"

        if (first_start) {
            Debug.print("First time starting, heap size is " + Runtime.getRuntime().maxMemory());
            Debug.print("jarFile is: " + jar_file);
            // if this is a jar file then restart Java in a new process
            if (is_jar && !is_exe) {
                is_jar = true;

                Debug.print("The program is running from a jar, commencing restart of Java VM.");
                // The command array variables represents the commands we should
                // send to the operating system to start the new thread with
                // enough memory.
                ArrayList<String> command = new ArrayList<String>();

                command.add("java");
                command.add("-Xmx" + max_memory);
                command.add("-Djava.protocol.handler.pkgs=util.protocols");
                command.add("-jar");
                command.add(jar_file);
                command.add("-JavaVMOptions.realstart");

                for (int i = 0; i < args.length; i++) {
                    command.add(args[i]);
                }

                String[] command_array = new String[command.size()];
                command.toArray(command_array);

                Debug.print("Running command array: " + command.toString());

                Process p = Runtime.getRuntime().exec(command_array);


                StreamPipe out = new StreamPipe(p.getInputStream(), System.out);
                StreamPipe err = new StreamPipe(p.getErrorStream(), System.err);
                out.run();
                err.run();
                try {
                    System.exit(p.waitFor());
                } catch (InterruptedException e) {
                    System.exit(1);
                }
            } else {
                Debug.print("The jarFile string does not end with '.jar', returning from start.");
                return;

            }
        } else {
            if (enough_mem_already) {
                Debug.print("Heap size is " + Runtime.getRuntime().maxMemory());
                System.out.println("Heap size is " + Runtime.getRuntime().maxMemory());
            } else {
                Debug.print("Second time starting, heap size is now " + Runtime.getRuntime().maxMemory());
            }
        }
    }

    /** Appends the JOGL library path to the class path and the library path,
     * needed to turn on hardware OpenGL rendering.
     * @todo Make load the dynamic .jnlib or .so files for JOGL!
     */
    public static void addOpenGLSupport() {
        // The JOGL directory is relative, so it resolves against the working directory. Linux on
        // amd64 gives "extlib/jogl1.1.1/jogl-1.1.1-linux-amd64/lib".
        String baseUserDir = System.getProperty("user.dir");
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        String classpath = System.getProperty("java.class.path");
        String libPath = System.getProperty("java.library.path");
        
        String partialJOGLLibraryPath = "extlib/jogl1.1.1/jogl-1.1.1-";
        if (osName.toLowerCase().contains("windows")) {
            partialJOGLLibraryPath += "windows-";
        } else if (osName.toLowerCase().contains("linux")) {
            partialJOGLLibraryPath += "linux-";
        } else if (osName.toLowerCase().contains("solaris")) {
            partialJOGLLibraryPath += "solaris-";
        }

        // Any architecture other than amd64 falls back to i586. An OS that matches no name above
        // gets only the architecture, e.g. "jogl-1.1.1-i586".
        if (osArch.toLowerCase().contains("amd64")) {
            partialJOGLLibraryPath += "amd64";
        } else {
            partialJOGLLibraryPath += "i586";
        }

        // Checked after the architecture so that macOS replaces the whole name with the universal
        // build.
        if (osName.toLowerCase().contains("mac")) {
            partialJOGLLibraryPath = "extlib/jogl1.1.1/jogl-1.1.1-";
            partialJOGLLibraryPath += "macosx-universal";
        }

        partialJOGLLibraryPath += "/lib";

        File tempDir = new File(partialJOGLLibraryPath);
        
        classpath += System.getProperty("path.separator") + partialJOGLLibraryPath;
        libPath += System.getProperty("path.separator") + partialJOGLLibraryPath;
        
        String[] classPathList = classpath.split(System.getProperty("path.separator"));

        String[] libPathList = libPath.split(System.getProperty("path.separator"));
        

        System.setProperty("java.class.path", classpath);
        System.setProperty("java.library.path", libPath);
        
        // reset the cached library paths so the new java.library.path is used
        try {
            Field fieldSysPath;
            // sys_paths is the ClassLoader field that caches the parsed java.library.path.
            // Clearing it makes the next native library load re-read the property. On a JVM
            // without this field, the exception is only logged.
            fieldSysPath = ClassLoader.class.getDeclaredField( "sys_paths" );
            fieldSysPath.setAccessible( true );
            fieldSysPath.set( null, null );
        } catch (Exception ex) {
            Debug.printStackTrace();
        }

    }

    /** Appends the LWJGL jar path to the class path and the LWJGL native
     * library path to the library path.
     */
    public static void addLWJGLSupport() {

        String baseUserDir = System.getProperty("user.dir");
        String osName = System.getProperty("os.name");
        String classpath = System.getProperty("java.class.path");
        String libPath = System.getProperty("java.library.path");
        String fileSeparator = System.getProperty("file.separator");

        // Uses file.separator, so on Windows the native path becomes
        // "extlib\lwjgl-2.7.1\native\windows". An unmatched OS leaves it ending in "native" plus a
        // separator.
        String partialLWJGLLibraryPath = "extlib" +  fileSeparator + "lwjgl-2.7.1" + fileSeparator;
        String partialLWJGLJarPath = partialLWJGLLibraryPath + "jars";
        partialLWJGLLibraryPath += "native" + fileSeparator;

        if (osName.toLowerCase().contains("windows")) {
            partialLWJGLLibraryPath += "windows";
        } else if (osName.toLowerCase().contains("linux")) {
            partialLWJGLLibraryPath += "linux";
        } else if (osName.toLowerCase().contains("solaris")) {
            partialLWJGLLibraryPath += "solaris";
        } else if (osName.toLowerCase().contains("mac")) {
            partialLWJGLLibraryPath += "macosx";
        }



        classpath += System.getProperty("path.separator") + partialLWJGLJarPath;
        libPath += System.getProperty("path.separator") + partialLWJGLLibraryPath;

        String[] classPathList = classpath.split(System.getProperty("path.separator"));

        String[] libPathList = libPath.split(System.getProperty("path.separator"));
        // Every library path entry goes to stderr each time this method runs.
        for (String classPath : libPathList) {

            System.err.println(classPath);
        }

        System.setProperty("java.class.path", classpath);
        System.setProperty("java.library.path", libPath);

        // reset the cached library paths so the new java.library.path is used
        try {
            Field fieldSysPath;
            fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
            fieldSysPath.setAccessible(true);
            fieldSysPath.set(null, null);
        } catch (Exception ex) {
            Debug.printStackTrace();
        }

    }

    public static boolean isJar() {
        if(!is_jar_is_valid)
            Debug.print("WARNING: isJar() is being called before is_jar is valid!!");
        return is_jar;
    }

    public static String getJarfile() {
        return jar_file;
    }

    /**
     * A class which pipes output from one class into another, one example is
     * having a Process pipe into System.out.
     */
    public static class StreamPipe extends Thread {
        InputStream in;
        OutputStream out;

        public StreamPipe(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            // Each chunk of at most 10 bytes is flushed right away, so the child's output appears
            // as it is produced.
            final int BYTES_READ_AT_A_TIME = 10;
            byte b[] = new byte[BYTES_READ_AT_A_TIME];
            int num_bytes_read = 1;
            try {
                // A read returning 0 also ends the copy, as does any IOException, which is
                // ignored.
                while ((num_bytes_read = in.read(b)) > 0) {
                    out.write(b, 0, num_bytes_read);
                    out.flush();
                }
            } catch (IOException e) {
            }
        }
    }

}
