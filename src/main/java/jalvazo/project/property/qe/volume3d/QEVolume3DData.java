/*
 * Parses a Gaussian cube file into grid geometry in Angstrom and a flat float array of values,
 * then lists the grid points at or above an isovalue. The constructor reads the file word by word
 * through the nested Words tokenizer, which pulls lines only as it needs them, so it does not
 * matter how the header and the values are split across lines. Only the constructor sets the
 * fields and only listPoints reads them. listPoints relies on the values being stored with the
 * third index running fastest.
 */
package jalvazo.project.property.qe.volume3d;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A grid of values read from a Gaussian cube file: the origin and the step vector of each axis
 * (Angstrom), the number of points on each axis, and the values (the third axis runs fastest).
 */
public class QEVolume3DData {

    /**
     * Bohr radius in Angstrom; every length read in Bohr is multiplied by it.
     */
    private static final double BOHR = 0.529177210903;

    private double[] origin;

    private double[][] axes;

    private int[] counts;

    /**
     * Holds counts[0]*counts[1]*counts[2] entries; point (i, j, k) sits at index (i*counts[1] +
     * j)*counts[2] + k.
     */
    private float[] values;

    /**
     * The whitespace-separated words of a reader, across lines.
     */
    private static final class Words {
        private BufferedReader reader;
        private StringTokenizer tokenizer;

        private Words(BufferedReader reader) {
            this.reader = reader;
            this.tokenizer = new StringTokenizer("");
        }

        private String next() throws IOException {
            // This loops rather than testing once, so blank lines are skipped; running out of
            // lines raises an IOException, which the constructor passes on.
            while (!this.tokenizer.hasMoreTokens()) {
                String line = this.reader.readLine();
                if (line == null) {
                    throw new IOException("the cube file ends too early.");
                }
                this.tokenizer = new StringTokenizer(line);
            }

            return this.tokenizer.nextToken();
        }

        private double nextDouble() throws IOException {
            return Double.parseDouble(this.next());
        }

        private int nextInt() throws IOException {
            return Integer.parseInt(this.next());
        }
    }

    /**
     * Reads the file. Lengths are in Bohr, or in Angstrom when the first axis' count is negative;
     * a negative number of atoms is followed by a list of orbital indices, which is skipped.
     */
    public QEVolume3DData(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null.");
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // The first two lines of a cube file are free-text titles and are discarded whole.
            reader.readLine();
            reader.readLine();

            Words words = new Words(reader);
            int numAtoms = words.nextInt();
            double[] origin = { words.nextDouble(), words.nextDouble(), words.nextDouble() };

            this.counts = new int[3];
            this.axes = new double[3][3];
            for (int i = 0; i < 3; i++) {
                this.counts[i] = words.nextInt();
                for (int j = 0; j < 3; j++) {
                    this.axes[i][j] = words.nextDouble();
                }
            }

            // Only the sign of the first count picks the unit: -40 means Angstrom (factor 1.0),
            // while 40 means Bohr, so a step of 0.2 becomes 0.2 * 0.529177 = about 0.106 A.
            double unit = this.counts[0] < 0 ? 1.0 : BOHR;
            this.origin = new double[3];
            for (int i = 0; i < 3; i++) {
                this.origin[i] = unit * origin[i];
                // Counts drop their sign only after counts[0] has chosen the unit; the size of the
                // value array needs them positive.
                this.counts[i] = Math.abs(this.counts[i]);
                for (int j = 0; j < 3; j++) {
                    this.axes[i][j] *= unit;
                }
            }

            // each atom: number, charge, x, y, z
            for (int i = 0; i < 5 * Math.abs(numAtoms); i++) {
                // Five words are skipped per atom; Math.abs makes a negative atom count, which
                // only flags the orbital list, skip the same atom records.
                words.next();
            }

            if (numAtoms < 0) {
                // After the atoms come the number of orbitals and then that many indices; the
                // count is read and the indices are discarded.
                int numOrbitals = words.nextInt();
                for (int i = 0; i < numOrbitals; i++) {
                    words.next();
                }
            }

            // A 40 x 40 x 40 grid takes 64000 numbers; if the file holds fewer, Words raises its
            // IOException.
            this.values = new float[this.counts[0] * this.counts[1] * this.counts[2]];
            for (int i = 0; i < this.values.length; i++) {
                this.values[i] = (float) words.nextDouble();
            }

        } catch (NumberFormatException e) {
            // A malformed number anywhere becomes an IOException, which QEProjectVolume3D turns
            // into null.
            throw new IOException("not a cube file: " + file.getPath(), e);
        }
    }

    /**
     * @return the grid points whose absolute value is the isovalue or more, as {x, y, z, value}
     */
    public double[][] listPoints(double isovalue) {
        List<double[]> points = new ArrayList<double[]>();

        // index follows file order, which holds because k, the third axis, is the innermost loop.
        int index = 0;
        for (int i = 0; i < this.counts[0]; i++) {
            for (int j = 0; j < this.counts[1]; j++) {
                for (int k = 0; k < this.counts[2]; k++) {
                    double value = this.values[index++];
                    // Magnitudes are compared, so negative lobes pass too; an isovalue of 0 keeps
                    // every point.
                    if (Math.abs(value) < isovalue) {
                        continue;
                    }

                    double[] point = new double[4];
                    for (int l = 0; l < 3; l++) {
                        // The position is origin + i*a + j*b + k*c; with origin 0 and a step of
                        // (0.1, 0, 0), i = 2 adds x = 0.2 before the other axes add their shares.
                        point[l] = this.origin[l] + i * this.axes[0][l] + j * this.axes[1][l] + k * this.axes[2][l];
                    }
                    point[3] = value;
                    points.add(point);
                }
            }
        }

        return points.toArray(new double[points.size()][]);
    }
}
