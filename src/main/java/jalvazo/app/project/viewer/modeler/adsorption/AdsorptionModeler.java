/*
 * Places adsorbate molecules on the sites of a slab's top surface. The slab is a frozen copy of
 * the working cell, taken at construction and again at initialize. findSites fills the site list
 * from it using the static search. Each adsorb resets the working cell to the slab before adding
 * molecules, so repeated calls replace earlier placements rather than stacking on them. A site is
 * a five-number array shared by the search and the placement. Until findSites runs there are no
 * sites, and adsorb places nothing.
 */
package jalvazo.app.project.viewer.modeler.adsorption;

import jalvazo.app.project.viewer.modeler.ModelerBase;
import jalvazo.app.project.viewer.modeler.substitution.SubstitutionModeler;
import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;

import java.util.ArrayList;
import java.util.List;

/**
 * Modeler of the molecular adsorption: finds the adsorption sites of the slab's upper surface and
 * puts the adsorbate on one of them or on a fraction of them. The slab is the working cell as the
 * editor was opened; every placement starts again from it.
 */
public class AdsorptionModeler extends ModelerBase {

    /**
     * The kinds of sites, in the order of the editor's site combo.
     */
    public static enum SiteType {
        TOP, BRIDGE, HOLLOW;
    }

    /**
     * Surface atoms lie within this depth (Angstrom) below the highest atom.
     */
    private static final double SURFACE_DEPTH = 1.0;

    /**
     * Nearest surface atoms are at most this factor times the shortest surface distance apart.
     */
    private static final double NEAREST_FACTOR = 1.25;

    /**
     * Sites closer than this (Angstrom, periodic in a and b) are one site.
     */
    private static final double SITE_THRESHOLD = 0.1;

    /**
     * The bare surface every placement starts from. isToReflect also compares its atom count with
     * the working cell's.
     */
    private Cell slab;

    /**
     * Each entry is {x, y, z, lateral distance, mean radius} as built by addSite. The list is
     * empty until findSites.
     */
    private List<double[]> sites;

    private AdsorbateType adsorbate;

    public AdsorptionModeler(Cell srcCell) {
        super(srcCell);

        this.slab = this.getCell().copyCell();
        this.sites = new ArrayList<double[]>();
        this.adsorbate = null;
    }

    @Override
    public void initialize() {
        super.initialize();

        // This must come after super.initialize so that the slab copies the restored cell. The
        // sites are dropped because they belonged to the old slab.
        this.slab = this.getCell().copyCell();
        this.sites = new ArrayList<double[]>();
    }

    /**
     * Also true when atoms were added to the working cell from outside the editor, as the
     * Autopilot's physical adsorption does.
     */
    @Override
    public boolean isToReflect() {
        return super.isToReflect() || this.getCell().numAtoms() > this.slab.numAtoms();
    }

    public void setAdsorbate(AdsorbateType adsorbate) {
        this.adsorbate = adsorbate;
    }

    /**
     * Finds the sites of the type on the slab, and shows the bare slab again.
     * @return the number of sites
     */
    public int findSites(SiteType siteType) {
        this.sites = findSites(this.slab, siteType);
        // Wipes any adsorbates already placed, which may sit on sites of another type.
        this.slab.copyTo(this.getCell());
        this.setToReflect(false);
        this.updateView();

        System.out.println("[Adsorption] " + this.sites.size() + " sites: " + siteType);
        return this.sites.size();
    }

    public int getNumSites() {
        return this.sites.size();
    }

    /**
     * Puts the adsorbate on numAdsorbates sites (at most all), spread evenly over the sites in the
     * order found. Its binding atom lies above the site, at the sum of the covalent radii from the
     * site's atoms (at least half of it above the site's plane).
     * @return the number of adsorbates put
     */
    public int adsorb(int numAdsorbates) {
        Cell cell = this.getCell();
        this.slab.copyTo(cell);

        // Asking for more adsorbates than there are sites puts one on each site. A zero or
        // negative request puts none.
        int count = Math.min(numAdsorbates, this.sites.size());
        Atom[] atoms = this.adsorbate == null ? new Atom[0] : this.adsorbate.listAtoms();
        // The single-atom "Atom" entry has no atoms, so nothing is put for it.
        if (atoms.length < 1) {
            count = 0;
        }

        for (int i = 0; i < count; i++) {
            // Picks sites evenly by index floor((i + 0.5) * n / count). Example: with n = 10 sites
            // and count = 3, the indices are floor(1.67) = 1, 5 and floor(8.33) = 8.
            double[] site = this.sites.get((int) Math.floor((i + 0.5) * this.sites.size() / count));
            // The target bond is the site atoms' mean covalent radius plus the radius of the
            // binding atom, which is atoms[0].
            double bond = site[4] + ElementUtil.getCovalentRadius(atoms[0].getName());
            // The site's atoms lie site[3] away sideways, so a bond of length bond needs height
            // sqrt(bond² − lateral²). The floor of half the bond keeps the atom off the plane.
            // Example: bond 2.0 with lateral 1.5 gives 1.32; lateral 1.9 would give 0.62, so the
            // height is raised to 1.0.
            double height = Math.sqrt(Math.max(bond * bond - site[3] * site[3], 0.25 * bond * bond));
            // A fresh copy is taken for each site because the atoms are moved. Molecule
            // coordinates are relative to the binding atom at the origin, so the offset lifts the
            // whole molecule straight up.
            for (Atom atom : this.adsorbate.listAtoms()) {
                atom.moveTo(atom.getX() + site[0], atom.getY() + site[1], atom.getZ() + site[2] + height);
                cell.addAtom(atom);
            }
        }

        System.out.println("[Adsorption] " + count + " adsorbates");
        this.setToReflect(count > 0);
        this.updateView();
        return count;
    }

    /**
     * Puts the adsorbate on the fraction rate of the sites (SubstitutionModeler.countByRate).
     * @return the number of adsorbates put
     */
    public int adsorb(double rate) {
        // Turns the rate into a count of the current sites using SubstitutionModeler's rounding.
        return this.adsorb(SubstitutionModeler.countByRate(this.sites.size(), rate));
    }

    /**
     * The sites of the slab's upper surface, whose atoms lie within SURFACE_DEPTH of the highest
     * atom (in z): top = above a surface atom; bridge = midpoint of a nearest pair; hollow =
     * centroid of a triangle of nearest pairs. Pairs count the images in a and b, and sites equal
     * under a and b count once.
     * @return the sites {x, y, z, lateral distance to the site's atoms, their mean covalent radius}
     */
    public static List<double[]> findSites(Cell slab, SiteType siteType) {
        List<double[]> sites = new ArrayList<double[]>();
        if (slab == null || siteType == null) {
            return sites;
        }

        Atom[] atoms = slab.listAtoms(true);
        // With no atoms, the surface list stays empty and so does the result for every site type.
        double zTop = -Double.MAX_VALUE;
        for (Atom atom : atoms) {
            zTop = Math.max(zTop, atom.getZ());
        }

        double[][] lattice = slab.copyLattice();
        List<double[]> surface = new ArrayList<double[]>();
        List<double[]> images = new ArrayList<double[]>();
        for (Atom atom : atoms) {
            // For example, with zTop = 10.0 the atoms at z ≥ 9.0 are surface atoms.
            if (atom.getZ() < zTop - SURFACE_DEPTH) {
                continue;
            }

            double radius = ElementUtil.getCovalentRadius(atom.getName());
            surface.add(new double[] { atom.getX(), atom.getY(), atom.getZ(), radius });
            // Nine images per surface atom, shifted by −1, 0 and +1 along a and b, so that
            // neighbours across the cell edge are found. The image with ia = ib = 0 is the atom
            // itself.
            for (int ia = -1; ia <= 1; ia++) {
                for (int ib = -1; ib <= 1; ib++) {
                    images.add(new double[] { atom.getX() + ia * lattice[0][0] + ib * lattice[1][0],
                            atom.getY() + ia * lattice[0][1] + ib * lattice[1][1],
                            atom.getZ() + ia * lattice[0][2] + ib * lattice[1][2], radius });
                }
            }
        }

        // A top site is a single surface atom, so no neighbours are needed.
        if (siteType == SiteType.TOP) {
            for (double[] point : surface) {
                addSite(slab, sites, point);
            }
            return sites;
        }

        // The shortest surface distance sets the scale for neighbours. Distances of SITE_THRESHOLD
        // or less, such as an atom against its own image, are skipped.
        double dmin = Double.MAX_VALUE;
        for (double[] point : surface) {
            for (double[] image : images) {
                double d = distance(point, image);
                dmin = d > SITE_THRESHOLD ? Math.min(dmin, d) : dmin;
            }
        }

        // Example: dmin = 2.5 Å gives a cutoff of 3.125 Å.
        double cutoff = NEAREST_FACTOR * dmin;
        for (double[] point : surface) {
            List<double[]> nears = new ArrayList<double[]>();
            for (double[] image : images) {
                double d = distance(point, image);
                if (d > SITE_THRESHOLD && d <= cutoff) {
                    nears.add(image);
                }
            }

            for (int i = 0; i < nears.size(); i++) {
                // Each nearest pair gives a bridge at its midpoint. The same pair found again from
                // the other atom gives the same site, which addSite drops.
                if (siteType == SiteType.BRIDGE) {
                    addSite(slab, sites, point, nears.get(i));
                    continue;
                }

                // A hollow also needs the two neighbours to be near each other, so all three sides
                // of the triangle lie within the cutoff.
                for (int j = i + 1; j < nears.size(); j++) {
                    if (distance(nears.get(i), nears.get(j)) <= cutoff) {
                        addSite(slab, sites, point, nears.get(i), nears.get(j));
                    }
                }
            }
        }

        return sites;
    }

    private static double distance(double[] p1, double[] p2) {
        double dx = p1[0] - p2[0];
        double dy = p1[1] - p2[1];
        double dz = p1[2] - p2[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Adds the centroid of the points {x, y, z, radius}, moved into the cell, unless a site equal
     * under a and b is there.
     */
    private static void addSite(Cell slab, List<double[]> sites, double[]... points) {
        // Centroid of the positions and mean of the radii, summed in one pass.
        double[] site = new double[5];
        for (double[] point : points) {
            for (int i = 0; i < 3; i++) {
                site[i] += point[i] / points.length;
            }
            site[4] += point[3] / points.length;
        }
        // Lateral (xy) distance from the first point to the centroid, taken before the wrap into
        // the cell. It is 0 for a top site and half the pair's lateral distance for a bridge.
        site[3] = Math.hypot(points[0][0] - site[0], points[0][1] - site[1]);

        // the site is moved into the cell in a and b
        double[] position = slab.convertToLatticePosition(site[0], site[1], site[2]);
        position = slab.convertToCartesianPosition(position[0] - Math.floor(position[0]),
                position[1] - Math.floor(position[1]), position[2]);
        System.arraycopy(position, 0, site, 0, 3);

        // A new site is dropped if, after reducing a and b to the nearest image with rint, it lies
        // within SITE_THRESHOLD of a kept site. The first site found is the one kept.
        for (double[] other : sites) {
            double[] frac = slab.convertToLatticePosition(site[0] - other[0], site[1] - other[1], site[2] - other[2]);
            double[] delta = slab.convertToCartesianPosition(frac[0] - Math.rint(frac[0]), frac[1] - Math.rint(frac[1]), frac[2]);
            if (Math.sqrt(delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2]) < SITE_THRESHOLD) {
                return;
            }
        }

        sites.add(site);
    }
}
