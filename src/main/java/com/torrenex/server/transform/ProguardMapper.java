/*
 * Translates renamed class and method names back to the original names recorded in a ProGuard
 * mapping file. load scans the file once. For each class line it keeps the original name and the
 * byte offset where that class's member lines begin, so mapClassName can answer from memory.
 * mapMethodName reopens the file at the stored offset and converts the ASM descriptor to the
 * file's Java-style text with parseMethodSignature. It then compares each member line against that
 * text. The state is static and shared by all callers, and until load has read a file both lookups
 * return their input unchanged.
 */
package com.torrenex.server.transform;

import com.common.io.stream.PositionInputStream;
import com.google.common.collect.Maps;
import org.objectweb.asm.Type;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProguardMapper
{
    /**
     * The server logger.
     */
    private static final Logger log = LoggerFactory.getLogger("server");

    /**
     * Maps obfuscated class names to their entries in the mapping file.
     */
    private static Map<String, MappingEntry> classMappings = Maps.newConcurrentMap();

    /**
     * The mapping file.
     */
    private static File mappingFile;

    /**
     * Parses a mapping line.
     */
    private static void parseMappingLine(StringBuilder line, long offset)
    {
        // Class lines start in column zero and member lines are indented, so only unindented lines
        // are treated as class definitions; empty lines are skipped.
        if (line.length() > 0 && line.charAt(0) != ' ')
        {
            // should be a class definition
            int arrowPos = line.indexOf(" -> ");
            // A line without the separator is ignored rather than rejected.
            if (arrowPos > -1)
            {
                String orgClassName = line.substring(0, arrowPos).intern();
                // The end index drops the line's final character, the trailing colon: for
                // "com.a.Foo -> a.b:" the key is "a.b" and the stored original name "com.a.Foo".
                String obfuscatedClassName = line.substring(arrowPos + 4, line.length() - 1).intern();
                // The stored value is the byte position after the class line's newline, which is
                // where its member lines begin.
                classMappings.put(obfuscatedClassName, new MappingEntry(orgClassName, offset));
            }
        }        
    }

    /**
     * Loads the configured obfuscation file.
     */
    public static synchronized void load(File mappingFile)
    {
        log.info("using proguard file " + mappingFile.getAbsolutePath() + ", " + mappingFile.isFile());
        // The file is remembered even when it is missing; mapMethodName checks isFile again before
        // each lookup.
        ProguardMapper.mappingFile = mappingFile;
        try
        {
            if (mappingFile.isFile())
            {
                PositionInputStream reader = new PositionInputStream(new BufferedInputStream(new FileInputStream(mappingFile)));
                // Bytes are read one at a time so the stream position stays exact for the offsets
                // handed to parseMappingLine.
                int c = reader.read();
                StringBuilder line = new StringBuilder();
                while (c > -1)
                {
                    if (c == '\n')
                    {
                        parseMappingLine(line, reader.getPosition());
                        line.setLength(0);
                    }
                    else if (c != '\r')
                    {
                        // Carriage returns are dropped so CRLF files yield the same lines as LF
                        // files.
                        line.append((char) c);
                    }
                    c = reader.read();
                }
                // A last line without a trailing newline is still parsed; its offset is the end of
                // the file, so that class has no member lines to scan.
                if (line.length() > 0)
                {
                    parseMappingLine(line, reader.getPosition());
                }
                reader.close();
            }
        }
        catch (Throwable e)
        {
            // Any failure is logged and swallowed, keeping whatever classes were read before it.
            LoggerFactory.getLogger("server").error("could not read obfuscation file", e);
            e.printStackTrace();
        }
        // The count includes entries from any earlier load, since the map is never cleared here.
        log.info("found " + classMappings.size() + " classes");
    }

    /**
     * Maps an obfuscated class name to its original class name.
     */
    public static String mapClassName(String className)
    {
        // Unknown names, including every name when no file was loaded, come back unchanged.
        MappingEntry mappingEntry = classMappings.get(className);
        if (mappingEntry == null)
        {
            return className;
        }
        return mappingEntry.className;
    }

    /**
     * Converts a java type to a string representation.
     */
    private static String toJavaTypeName(Type type)
    {
        int dimensions = 0;
        Type elementType = type;
        // Only object element types are mapped. Primitive types and primitive arrays keep ASM's own
        // name.
        if (type.getSort() == Type.ARRAY)
        {
            dimensions = type.getDimensions();
            elementType = type.getElementType();
        }
        if (elementType.getSort() == Type.OBJECT)
        {
            // Mapping the element class lets descriptors that use renamed class names compare
            // equal to the original names in member lines.
            String name = mapClassName(elementType.getClassName());
            for (int i = 0; i < dimensions; i++)
            {
                name += "[]";
            }
            return name;
        }
        return type.getClassName();
    }

    /**
     * Supports Proguard obfuscation. Returns the de-obfuscated method name. Will not de-obfuscate the class name.
     */
    synchronized static String mapMethodName(String className, String methodName, String desc)
    {
        MappingEntry mappingEntry = classMappings.get(className);
        // Without a known class or a readable file the name is returned as given.
        if (mappingEntry == null || mappingFile == null || !mappingFile.isFile())
        {
            return methodName;
        }
        RandomAccessFile raf = null;
        BufferedReader reader = null;
        try
        {
            // The descriptor is converted once so each member line is compared against one
            // precomputed signature.
            MethodSignature requiredSignature = parseMethodSignature(desc);
            raf = new RandomAccessFile(mappingFile, "r");
            raf.seek(mappingEntry.offset);
            // The reader is built on the same file descriptor, so it starts at the sought offset,
            // the first member line of the class.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(raf.getFD()), "UTF-8"));
            String line = reader.readLine();
            // member lines of the class are indented, the next class definition ends the search
            while (line != null && line.startsWith("    "))
            {
                // Only lines with a digit right after the indent, entries carrying the two
                // colon-separated line numbers, are considered; fields and entries without line
                // numbers are skipped.
                if (line.length() > 4 && Character.isDigit(line.charAt(4)))
                {
                    int firstColonPos = line.indexOf(':');
                    if (firstColonPos > -1)
                    {
                        int secondColonPos = line.indexOf(':', firstColonPos + 1);
                        if (secondColonPos > -1)
                        {
                            int arrowPos = line.indexOf(" -> ");
                            if (arrowPos > -1)
                            {
                                // For "    12:15:void foo(int) -> a" the declaration is "void
                                // foo(int)" and the renamed name "a".
                                String declaration = line.substring(secondColonPos + 1, arrowPos);
                                String obfuscatedName = line.substring(arrowPos + 4, line.length());
                                // this is the method?
                                if (obfuscatedName.equals(methodName))
                                {
                                    int startParamPos = declaration.indexOf('(');
                                    if (startParamPos > -1)
                                    {
                                        String signature = declaration.substring(startParamPos);
                                        // The last space before the parenthesis separates return
                                        // type from name, giving "void" and "foo" in the example
                                        // above.
                                        int startMethodPos = declaration.lastIndexOf(' ', startParamPos);
                                        
                                        if (startMethodPos > -1)
                                        {
                                            String orgReturnType = declaration.substring(0, startMethodPos);
                                            String orgMethodName = declaration.substring(startMethodPos + 1, startParamPos);
                                            // Both parameter list and return type must match, so
                                            // overloads sharing one renamed name resolve to the
                                            // right original; the first matching line wins.
                                            if (signature.equals(requiredSignature.signature) && orgReturnType.equals(requiredSignature.returnType))
                                            {
                                                return orgMethodName;                                                
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                line = reader.readLine();
            }
            reader.close();
            raf.close();
        }
        catch (Throwable e)
        {
            // After logging, control falls through to return the unchanged name.
            log.error("could not read obfuscation file for method " + mappingEntry.className + "." + methodName, e);
            e.printStackTrace();
        }
        finally
        {
            // The finally block closes both again, so resources are released on every path,
            // including the early return.
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (Throwable e)
            {
                // ignore
            }
            try
            {
                if (raf != null)
                {
                    raf.close();
                }
            }
            catch (Throwable e)
            {
                // ignore
            }

        }
        // could not be found
        return methodName;        
    }

    /**
     * Describes a mapping entry pointing to the Proguard mapping file.
     */
    public static class MappingEntry
    {
        /**
         * Original class name as written in the mapping file.
         */
        final String className;
        /**
         * Byte offset just after this class's definition line, used as the seek position by
         * mapMethodName.
         */
        final long offset;

        public MappingEntry(String className, long offset)
        {
            this.className = className;
            this.offset = offset;
        }

        @Override
        public String toString()
        {
            return className + ':' + offset;
        }

    }

    /**
     * De-obfuscated method signature in a Java format.
     */
    private static class MethodSignature
    {
        /**
         * Return type in the mapping file's notation, such as "void" or "java.lang.String[]".
         */
        private String returnType;
        /**
         * Parameter list in parentheses, comma-separated without spaces, such as
         * "(java.lang.String,int)".
         */
        private String signature;
    }

    /**
     * Parses a Java like method declaration so that the ASM method string can be compared with Proguard mapping file.
     * 
     * @param asmMethod ASM method string, e.g. (Ljava.lang.String;I)V
     */
    public static MethodSignature parseMethodSignature(String asmMethod)
    {
        MethodSignature sig = new MethodSignature();
        sig.returnType = toJavaTypeName(Type.getReturnType(asmMethod));
        
        Type[] arguments = Type.getArgumentTypes(asmMethod);
        // (Ljava/lang/String;I)V yields return type "void" and signature "(java.lang.String,int)";
        // a descriptor without arguments gives "()".
        StringBuilder signature = new StringBuilder("(");
        for (int i = 0; i < arguments.length; i++)
        {
            signature.append(toJavaTypeName(arguments[i]));
            // Commas go only between arguments, so no trailing separator is added.
            if (i < arguments.length - 1)
            {
                signature.append(",");
            }
        }
        signature.append(")");
        sig.signature = signature.toString();
        return sig;
    }
}
