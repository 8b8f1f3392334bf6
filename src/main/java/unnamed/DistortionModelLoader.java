package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads a camera profile: a distortion model as listed in the distortion model choice. The
 * profile is a text file (its path is the name, relative paths taken in the working directory)
 * holding, separated by white space, the 9 entries of the 3 x 3 camera matrix {fx, 0, ox; 0, fy,
 * oy; 0, 0, 1} row by row, followed by the 16 (or 32) parameters of DistortionMath.
 */
public class DistortionModelLoader {

    /**
     * Returns {double[][] camera matrix, double[] distortion parameters}; both null (after a console
     * line) when the profile can not be read.
     */
    public static Object[] load(String name) {
        File file = new File(name);
        if (!file.isAbsolute() && AppPreferences.workingDirectory != null)
            file = new File(AppPreferences.workingDirectory, name);
        try {
            String[] tokens = new String(Files.readAllBytes(file.toPath()), "UTF-8").trim().split("\\s+");
            int count = tokens.length - 9;
            if (count != 16 && count != 32)
                throw new IOException("expected 9 + 16 or 9 + 32 numbers, found " + tokens.length);
            double[][] matrix = new double[3][3];
            for (int i = 0; i < 9; i++)
                matrix[i / 3][i % 3] = Double.parseDouble(tokens[i]);
            double[] params = new double[count];
            for (int i = 0; i < count; i++)
                params[i] = Double.parseDouble(tokens[9 + i]);
            ConsolePanel.writeLine("4) REGISTER: loaded distortion model " + file.getAbsolutePath());
            return new Object[] {matrix, params};
        } catch (IOException | NumberFormatException e) {
            ConsolePanel.writeLine("4) REGISTER: can not load distortion model " + file.getAbsolutePath() + ": " + e.getMessage());
            return new Object[] {null, null};
        }
    }
}
