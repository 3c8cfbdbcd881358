package com.example;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Runs the stand-in host in a child JVM on the test class path, feeds it input lines (then stop)
 * and returns everything it printed.
 */
final class Host {
    private Host() {
    }

    static Path newWorld() throws IOException {
        return Files.createTempDirectory("world");
    }

    static String run(String... lines) throws Exception {
        return run(List.of(), newWorld(), lines);
    }

    static String run(Path world, String... lines) throws Exception {
        return run(List.of(), world, lines);
    }

    /** Ticks take no time unless a setting in jvmArgs says otherwise. */
    static String run(List<String> jvmArgs, Path world, String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dstandin.tickMillis=0"));
        command.addAll(jvmArgs);
        command.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "standin.loader.Launcher", world.toString(), "12345"));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Keys come from commands in the tests, never from the machine's environment.
        builder.environment().remove("OPENAI_API_KEY");
        builder.environment().remove("ANTHROPIC_API_KEY");
        Process process = builder.start();
        try (OutputStream input = process.getOutputStream()) {
            input.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] output;
        try (InputStream stream = process.getInputStream()) {
            output = stream.readAllBytes();
        }
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The host did not stop");
        }
        return new String(output, StandardCharsets.UTF_8);
    }

    /** The output lines that start with the prefix, such as "[chat] " or "[entity] ". */
    static List<String> lines(String output, String prefix) {
        return output.lines().filter(line -> line.startsWith(prefix)).toList();
    }

    /** The entity lines printed after the last "> entities" input echo. */
    static List<String> lastEntities(String output) {
        return lines(output.substring(output.lastIndexOf("> entities")), "[entity] ");
    }

    /** The managed NPCs among the entity lines. */
    static List<String> npcs(List<String> entities) {
        return entities.stream().filter(line -> line.contains("playersnpcmod.npc")).toList();
    }

    /** A number printed in an entity line, e.g. field(line, "health") or the x of "pos". */
    static double number(String line, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(line);
        if (!matcher.find()) {
            throw new AssertionError("No " + pattern + " in " + line);
        }
        return Double.parseDouble(matcher.group(1));
    }

    /** True when white text lies in a row of the header strip's colour in a drawn screen: the title shows. */
    static boolean titleShows(Path png, int stripColour) throws IOException {
        BufferedImage image = ImageIO.read(png.toFile());
        for (int y = 0; y < image.getHeight(); y++) {
            boolean strip = false;
            boolean white = false;
            for (int x = 0; x < image.getWidth(); x++) {
                strip |= image.getRGB(x, y) == stripColour;
                white |= image.getRGB(x, y) == 0xFFFFFFFF;
            }
            if (strip && white) {
                return true;
            }
        }
        return false;
    }

    static double x(String entityLine) {
        return number(entityLine, "pos=\\((-?[0-9.]+),");
    }

    static double z(String entityLine) {
        return number(entityLine, "pos=\\(-?[0-9.]+, -?[0-9.]+, (-?[0-9.]+)\\)");
    }

    static double health(String entityLine) {
        return number(entityLine, "health=([0-9.]+)/");
    }

    static int id(String entityLine) {
        return (int) number(entityLine, "#([0-9]+) ");
    }
}
