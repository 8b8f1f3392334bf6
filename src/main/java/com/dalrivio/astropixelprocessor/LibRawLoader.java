/*
 * Copies native raw-conversion libraries from the classpath into a newly named subdirectory of the
 * JVM temp directory and loads each with System.load, recording progress in
 * AstroPixelProcessor.libRawLog. loadLibrary picks a branch from AstroPixelProcessor.osName and
 * osArch, which must be set first. Windows writes and loads a single converter DLL, while Linux
 * and macOS pass per-platform resource names to extractAndLoad, which handles three libraries in
 * the order libraw, libiconv, converter. Results live in static fields of AstroPixelProcessor:
 * each library's file and path, plus the libRawLoaded flag that StartupTask checks.
 */
package com.dalrivio.astropixelprocessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LibRawLoader {

    /**
     * One 1 KB buffer is reused by every copy loop in this class, so the copies share it and must
     * not run at the same time.
     */
    private static final byte[] copyBuffer = new byte[1024];
    /**
     * Captured once when the class initializes, from whichever thread triggers that; resource
     * names below have no leading slash and are looked up from the classpath root.
     */
    private static final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    /* Loads the LibRaw libraries used for camera RAW support on Windows, Macs (x86 & arm64), and Linux...*/
    protected static void loadLibrary() {

        // Starts libRawLog afresh by assignment, discarding earlier text, then tests osName for
        // win, lin, then mac or osx, and takes the first match. contains is case-sensitive, so
        // only lower-case text in osName matches these tests.
        AstroPixelProcessor.libRawLog = "LibRaw 0.21.1 Release : trying to load library LibRaw 0.21.1 Release" + System.lineSeparator();
        AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : for raw conversion of camera RAW files (Canon, Nikon, Sony, etc...)" + System.lineSeparator();

        /* Windows *.dll...*/
        if (AstroPixelProcessor.osName.contains("win")) {
            AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : Windows OS detected" + System.lineSeparator();
            loadWindowsLibrary();
        }
        /* Linux */
        else if (AstroPixelProcessor.osName.contains("lin")) {
            AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : Linux OS detected" + System.lineSeparator();
            // Each in/out pair is identical, so every file keeps its resource name inside the temp
            // subdirectory.
            extractAndLoad("libiconv.so",
                    "libiconv.so",
                    "libRawConverter.so",
                    "libRawConverter.so",
                    "libraw.so",
                    "libraw.so");
        }
        /* Mac OS aarch64 and x86 */
        else if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx")) {
            AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : MacOS detected" + System.lineSeparator();
            AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : hardware architecture " + AstroPixelProcessor.osArch + System.lineSeparator();
            // Only the string aarch64, in any case, selects the arm_ resources; every other
            // architecture value falls to the x86_ set.
            if (AstroPixelProcessor.osArch.toLowerCase().equals("aarch64")) {
                /* Mac OSx aarch64 */
                extractAndLoad("arm_libiconv.dylib",
                        "arm_libiconv.dylib",
                        "arm_libRawConverter.jnilib",
                        "arm_libRawConverter.jnilib",
                        "arm_libraw.dylib",
                        "arm_libraw.dylib");
            } else {
                extractAndLoad("x86_libiconv.dylib",
                        "x86_libiconv.dylib",
                        "x86_libRawConverter.jnilib",
                        "x86_libRawConverter.jnilib",
                        "x86_libraw.dylib",
                        "x86_libraw.dylib");
            }

        }
        // When no OS branch matched, nothing was loaded and the flag keeps its prior value; the
        // failure line is added whenever the flag is false here, whatever the cause.
        if (!AstroPixelProcessor.libRawLoaded) {
            AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release loading failed... " + System.lineSeparator();
        }
    }

    /**
     * Each call returns a new name, so the loaders almost always create a fresh directory, and the
     * already-exists branches run only when a random name collides.
     */
    private static String randomDirSuffix(){
        StringBuilder name_builder = new StringBuilder();
        String seed_str = "ABCDEFGHIJKLMNOPQRSTUVWXUZabcdefghijklmnopqrstuvwxyz";
        int suffix_length = 6;
        for(int i=0;i<suffix_length;i++){
            // Math.random() scaled by the 52-character seed gives an index from 0 to 51; for
            // example 0.5 * 52 = 26 picks 'a'.
            name_builder.append(seed_str.charAt((int)(Math.random() * seed_str.length())));
        }
        return name_builder.toString();
    }

    /**
     * Each *_in name is a classpath resource and each *_out name the file written under the temp
     * subdirectory. For each library it copies the resource, loads the copy and logs the outcome.
     * A failure is logged and clears libRawLoaded but does not stop the next library from being
     * tried, and libRawLoaded becomes true only after libraw loads.
     */
    private static void extractAndLoad(String libiconv_in,
                                       String libiconv_out,
                                       String converter_in,
                                       String converter_out,
                                       String raw_in,
                                       String raw_out){

        /* Mac OSx
         * raw_resource               - x86_libraw.dylib or arm_libraw.dylib
         * libiconv_resource          - x86_libiconv.dylib or arm_libiconv.dylib
         * libRawConverter_resource   - x86_libRawConverter.jnilib or arm_libRawConverter.jnilib
         *
         * Linux
         * raw_resource               - libraw.so
         * libiconv_resource          - libiconv.so
         * libRawConverter_resource   - libRawConverter.so*/

        String temp = System.getProperty("java.io.tmpdir");

        // The fixed prefix plus a random suffix, e.g. AstroPPLibQwErTy, usually gives each call
        // its own directory.
        String subdir = "AstroPPLib" + randomDirSuffix();
        // mkdir returns false both when the directory already exists and when it cannot be
        // created; in the second case neither branch below runs, nothing is written, and
        // libRawLoaded is left as it was.
        File temp_dir = new File(temp, subdir);

        /* Check if this directory exists or if it needs to be created...
         */
        if (temp_dir.mkdir()) {
            /* Freshly created directory - write the libs */
            // Removed at exit; the libraries, registered after it, are deleted before it.
            temp_dir.deleteOnExit();
            // The file is published on AstroPixelProcessor before copying, so the field is set
            // even if the copy or load below fails.
            AstroPixelProcessor.libRawFile = new File(temp_dir, raw_out);
            // deleteOnExit acts on whatever is at this path when the JVM exits, so registering
            // before the file is written is enough.
            AstroPixelProcessor.libRawFile.deleteOnExit();
            /* load libraw first followed by libiconv and then libRawConverter */
            try {
                InputStream raw_is = classLoader.getResourceAsStream(raw_in);
                FileOutputStream raw_os = new FileOutputStream(AstroPixelProcessor.libRawFile);
                // Copies until read returns -1, writing only size bytes each pass because a read
                // may fill part of the buffer; a 2500-byte resource may arrive as 1024, 1024 and
                // 452 bytes.
                while (true) {
                    assert raw_is != null;
                    int size;
                    if ((size = raw_is.read(copyBuffer)) == -1) break;
                    raw_os.write(copyBuffer, 0, size);
                }
                // Both streams are closed before loading, so the file is complete and no handle to
                // it stays open when the library is mapped.
                raw_os.close();
                raw_is.close();
                /* We must call "load" to actually load the compiled sources as libs
                 * to call in Java...*/
                AstroPixelProcessor.libRawPath = AstroPixelProcessor.libRawFile.getAbsolutePath();
                // System.load needs an absolute path, hence getAbsolutePath above; a load failure
                // surfaces as UnsatisfiedLinkError, an Error rather than an Exception, which only
                // the third catch takes.
                System.load(AstroPixelProcessor.libRawPath);
                AstroPixelProcessor.libRawLoaded = true;
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : loaded successfully : " +
                        AstroPixelProcessor.libRawFile + System.lineSeparator();
            } catch (FileNotFoundException e) {
                // FileNotFoundException must come before IOException because it is a subclass, and
                // the reverse order would not compile; it is raised when the output file cannot be
                // opened for writing.
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : File not Found Exception" +
                        System.lineSeparator();
                // Every catch clears libRawLoaded explicitly, so a flag left true by an earlier
                // call does not survive a failed reload.
                AstroPixelProcessor.libRawLoaded = false;
            } catch (IOException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : IO Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (UnsatisfiedLinkError ex) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : UnsatisfiedLinkError " + ex.getMessage() +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            }
            // libiconv is tried even when libraw failed; its success only logs and leaves
            // libRawLoaded as libraw set it, while any failure here clears the flag.
            AstroPixelProcessor.libIconvFile = new File(temp_dir, libiconv_out);
            AstroPixelProcessor.libIconvFile.deleteOnExit();
            /* load libiconv followed by libRawConverter */
            try {
                InputStream iconv_is = classLoader.getResourceAsStream(libiconv_in);
                FileOutputStream iconv_os = new FileOutputStream(AstroPixelProcessor.libIconvFile);
                while (true) {
                    assert iconv_is != null;
                    int size;
                    if ((size = iconv_is.read(copyBuffer)) == -1) break;
                    iconv_os.write(copyBuffer, 0, size);
                }
                iconv_os.close();
                iconv_is.close();
                /* We must call "load" to actually load the compiled
                 * sources as libs
                 * to call in Java...*/
                AstroPixelProcessor.libIconvPath = AstroPixelProcessor.libIconvFile.getAbsolutePath();
                // A failed load here is logged with the message from the UnsatisfiedLinkError, and
                // the converter attempt still follows.
                System.load(AstroPixelProcessor.libIconvPath);
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : loaded successfully : " +
                        AstroPixelProcessor.libIconvFile + System.lineSeparator();
            } catch (FileNotFoundException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : File not Found Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (IOException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : IO Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (UnsatisfiedLinkError ex) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : UnsatisfiedLinkError " + ex.getMessage() +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            }
            // The converter's path goes into rawConverterPath, the same field the Windows loader
            // fills.
            AstroPixelProcessor.rawConverterFile = new File(temp_dir, converter_out);
            AstroPixelProcessor.rawConverterFile.deleteOnExit();
            try {
                InputStream rawconverter_is = classLoader.getResourceAsStream(converter_in);
                FileOutputStream rawconverter_os = new FileOutputStream(AstroPixelProcessor.rawConverterFile);
                while (true) {
                    assert rawconverter_is != null;
                    int size;
                    if ((size = rawconverter_is.read(copyBuffer)) == -1) break;
                    rawconverter_os.write(copyBuffer, 0, size);
                }
                rawconverter_os.close();
                rawconverter_is.close();
                AstroPixelProcessor.rawConverterPath = AstroPixelProcessor.rawConverterFile.getAbsolutePath();
                System.load(AstroPixelProcessor.rawConverterPath);
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : loaded successfully : " +
                        AstroPixelProcessor.rawConverterFile + System.lineSeparator();
            } catch (FileNotFoundException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : File not Found Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (IOException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : IO Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (UnsatisfiedLinkError ex) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : UnsatisfiedLinkError " + ex.getMessage() +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            }
        }
        else if (temp_dir.exists()){
            /* This directory already exists - delete any old libs and write them again.
             */
            AstroPixelProcessor.libRawFile = new File(temp_dir, raw_out);
            // Reached only when mkdir failed because the random name already exists. A file of the
            // same name is deleted first, a failed delete is only logged before the write is
            // attempted over it, and nothing in this branch is registered with deleteOnExit.
            if (AstroPixelProcessor.libRawFile.exists()) {
                if (!AstroPixelProcessor.libRawFile.delete())
                    AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : could not delete old LibRaw library...";
                // Nulling the field and rebuilding it to the same path leaves it pointing at the
                // target file whether or not the delete succeeded.
                AstroPixelProcessor.libRawFile = null;
            }
            /* load libraw first followed by libiconv and then
             * libRawConverter */
            AstroPixelProcessor.libRawFile = new File(temp_dir, raw_out);
            // From here each library follows the same copy, load and logging steps as the
            // fresh-directory branch, in the same order.
            try {
                InputStream raw_is = classLoader.getResourceAsStream(raw_in);
                FileOutputStream raw_os = new FileOutputStream(AstroPixelProcessor.libRawFile);
                while (true) {
                    assert raw_is != null;
                    int size;
                    if ((size = raw_is.read(copyBuffer)) == -1) break;
                    raw_os.write(copyBuffer, 0, size);
                }
                raw_os.close();
                raw_is.close();
                /* We must call "load" to actually load the compiled
                 * sources as libs
                 * to call in Java...*/
                AstroPixelProcessor.libRawPath = AstroPixelProcessor.libRawFile.getAbsolutePath();
                System.load(AstroPixelProcessor.libRawPath);
                // As in the first branch, only a successful libraw load sets the flag.
                AstroPixelProcessor.libRawLoaded = true;
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : loaded successfully : " +
                        AstroPixelProcessor.libRawFile + System.lineSeparator();
            } catch (FileNotFoundException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : File not Found Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (IOException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : IO Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (UnsatisfiedLinkError ex) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : UnsatisfiedLinkError " + ex.getMessage() +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            }
            // Each of the three libraries gets the same delete-then-rewrite treatment, so a stale
            // file of that name is replaced rather than reused.
            AstroPixelProcessor.libIconvFile = new File(temp_dir, libiconv_out);
            if (AstroPixelProcessor.libIconvFile.exists()) {
                if (!AstroPixelProcessor.libIconvFile.delete())
                    AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : could not delete old libiconv library...";
                AstroPixelProcessor.libIconvFile = null;
            }
            AstroPixelProcessor.libIconvFile = new File(temp_dir, libiconv_out);
            try {
                InputStream iconv_is = classLoader.getResourceAsStream(libiconv_in);
                FileOutputStream iconv_os = new FileOutputStream(AstroPixelProcessor.libIconvFile);
                while (true) {
                    assert iconv_is != null;
                    int size;
                    if ((size = iconv_is.read(copyBuffer)) == -1) break;
                    iconv_os.write(copyBuffer, 0, size);
                }
                iconv_os.close();
                iconv_is.close();
                /* We must call "load" to actually load the compiled
                 * sources as libs
                 * to call in Java...*/
                AstroPixelProcessor.libIconvPath = AstroPixelProcessor.libIconvFile.getAbsolutePath();
                System.load(AstroPixelProcessor.libIconvPath);
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : loaded successfully : " +
                        AstroPixelProcessor.libIconvFile + System.lineSeparator();
            } catch (FileNotFoundException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : File not Found Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (IOException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : IO Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (UnsatisfiedLinkError ex) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : UnsatisfiedLinkError " + ex.getMessage() +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            }
            AstroPixelProcessor.rawConverterFile = new File(temp_dir, converter_out);
            if (AstroPixelProcessor.rawConverterFile.exists()) {
                if (!AstroPixelProcessor.rawConverterFile.delete())
                    AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : could not delete old LibRawConversion library...";
                AstroPixelProcessor.rawConverterFile = null;
            }
            AstroPixelProcessor.rawConverterFile = new File(temp_dir, converter_out);
            try {
                InputStream rawconverter_is = classLoader.getResourceAsStream(converter_in);
                FileOutputStream rawconverter_os = new FileOutputStream(AstroPixelProcessor.rawConverterFile);
                while (true) {
                    assert rawconverter_is != null;
                    int size;
                    if ((size = rawconverter_is.read(copyBuffer)) == -1) break;
                    rawconverter_os.write(copyBuffer, 0, size);
                }
                rawconverter_os.close();
                rawconverter_is.close();
                /* We must call "load" to actually load the compiled
                 * sources as libs
                 * to call in Java...*/
                AstroPixelProcessor.rawConverterPath = AstroPixelProcessor.rawConverterFile.getAbsolutePath();
                System.load(AstroPixelProcessor.rawConverterPath);
                // As in the first branch, a converter success leaves libRawLoaded unchanged.
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : loaded successfully : " +
                        AstroPixelProcessor.rawConverterFile + System.lineSeparator();
            } catch (FileNotFoundException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : File not Found Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (IOException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : IO Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (UnsatisfiedLinkError ex) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : UnsatisfiedLinkError " + ex.getMessage() +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            }
        }

    }

    /**
     * Windows variant that writes only libRawConverter.dll into a fresh random temp subdirectory
     * and loads it. Success of that single library is what sets libRawLoaded true, and nothing
     * here is registered for deletion at exit.
     */
    private static void loadWindowsLibrary(){

        String temp = System.getProperty("java.io.tmpdir");
        String subdir = "AstroPPLib" + randomDirSuffix();
        // As in extractAndLoad, if mkdir fails and the directory does not exist, nothing is
        // written or loaded and the flag is unchanged.
        File temp_dir = new File(temp, subdir);

        /* Check if this directory exists or if it needs to be created...
         */
        if (temp_dir.mkdir()) {
            /* Freshly created directory - write the lib */
            AstroPixelProcessor.rawConverterFile = new File(temp_dir, "libRawConverter.dll");
            // The same fixed DLL name serves as both the source resource and the target file.
            try {
                InputStream rawconverter_is = classLoader.getResourceAsStream("libRawConverter.dll");
                FileOutputStream rawconverter_os = new FileOutputStream(AstroPixelProcessor.rawConverterFile);
                while (true) {
                    assert rawconverter_is != null;
                    int size;
                    if ((size = rawconverter_is.read(copyBuffer)) == -1) break;
                    rawconverter_os.write(copyBuffer, 0, size);
                }
                rawconverter_os.close();
                rawconverter_is.close();
                AstroPixelProcessor.rawConverterPath = AstroPixelProcessor.rawConverterFile.getAbsolutePath();
                // This is the only native load on Windows, so its outcome alone decides
                // libRawLoaded.
                System.load(AstroPixelProcessor.rawConverterPath);
                AstroPixelProcessor.libRawLoaded = true;
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : loaded successfully : " +
                        AstroPixelProcessor.rawConverterFile + System.lineSeparator();
            } catch (FileNotFoundException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : File not Found Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (IOException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : IO Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (UnsatisfiedLinkError ex) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : UnsatisfiedLinkError " + ex.getMessage() +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            }
        }
        else if (temp_dir.exists()) {
            /* This directory already exists - delete the old lib and write it again.
             * The library path is pointed at this directory.
             */
            System.setProperty("java.library.path", temp_dir.getAbsolutePath());
            AstroPixelProcessor.rawConverterFile = new File(temp_dir,"libRawConverter.dll");
            // An old copy is deleted first; if that fails, the message is logged and the write
            // below is still attempted.
            if (AstroPixelProcessor.rawConverterFile.exists()) {
                if (!AstroPixelProcessor.rawConverterFile.delete())
                    AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : could not delete old LibRawConversion library...";
                AstroPixelProcessor.rawConverterFile = null;
            }
            AstroPixelProcessor.rawConverterFile = new File(temp_dir,"libRawConverter.dll");
            try {
                InputStream rawconverter_is = classLoader.getResourceAsStream("libRawConverter.dll");
                FileOutputStream rawconverter_os = new FileOutputStream(AstroPixelProcessor.rawConverterFile);
                while (true) {
                    assert rawconverter_is != null;
                    int size;
                    if ((size = rawconverter_is.read(copyBuffer)) == -1) break;
                    rawconverter_os.write(copyBuffer, 0, size);
                }
                rawconverter_os.close();
                rawconverter_is.close();
                /* We must call "load" to actually load the compiled sources as libs to call in Java...*/
                AstroPixelProcessor.rawConverterPath = AstroPixelProcessor.rawConverterFile.getAbsolutePath();
                System.load(AstroPixelProcessor.rawConverterPath);
                // As in the fresh branch, a successful load sets libRawLoaded, and each catch
                // clears it.
                AstroPixelProcessor.libRawLoaded = true;
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : loaded successfully : " +
                        AstroPixelProcessor.rawConverterFile + System.lineSeparator();
            } catch (FileNotFoundException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : File not Found Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (IOException e) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : IO Exception" +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            } catch (UnsatisfiedLinkError ex) {
                AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "LibRaw 0.21.1 Release : UnsatisfiedLinkError " + ex.getMessage() +
                        System.lineSeparator();
                AstroPixelProcessor.libRawLoaded = false;
            }
        }

    }

}
