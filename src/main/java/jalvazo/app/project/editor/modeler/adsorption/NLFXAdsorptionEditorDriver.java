/*
 * Scripts the adsorption editor through its three pages: choose the adsorbate, choose the site,
 * then set the coverage. A failure at any page returns ERROR. An adsorbate that cannot be matched
 * to a combo entry returns UNKNOWN_MOLECULE. The public overloads pass -1.0 for the rate or -1 for
 * the count to mark them as not given. Site and coverage depend on the modeler's site count after
 * the site page.
 */
package jalvazo.app.project.editor.modeler.adsorption;

import jalvazo.app.project.viewer.modeler.NLFXModelerDriver;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorbateType;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorptionModeler;

import java.util.List;

public final class NLFXAdsorptionEditorDriver
        extends NLFXModelerDriver<NLFXAdsorptionEditorController, AdsorptionModeler> {

    protected NLFXAdsorptionEditorDriver(NLFXAdsorptionEditorController controller) {
        super(controller, controller == null ? null : controller.getModeler());
    }

    public AdsorptionResult runMolecularAdsorption(String adsorbate, String atomName, String site) {
        return this.runMolecularAdsorption(adsorbate, atomName, site, -1.0, -1);
    }

    public AdsorptionResult runMolecularAdsorption(String adsorbate, String atomName, String site, double rate) {
        return this.runMolecularAdsorption(adsorbate, atomName, site, rate, -1);
    }

    public AdsorptionResult runMolecularAdsorption(String adsorbate, String atomName, String site, int numAdsorbates) {
        return this.runMolecularAdsorption(adsorbate, atomName, site, -1.0, numAdsorbates);
    }

    private AdsorptionResult runMolecularAdsorption(String adsorbate, String atomName, String site, double rate,
            int numAdsorbates) {
        adsorbate = adsorbate == null ? null : adsorbate.trim();
        atomName = atomName == null ? null : atomName.trim();
        site = site == null ? null : site.trim().toLowerCase();

        // With no adsorbate name, the first combo entry is chosen and the element name becomes
        // required. It is put on the element button, and then the controller refreshes that
        // button.
        if (adsorbate == null || adsorbate.isEmpty()) {
            if (!this.selectCombo(this.controller.adsCombo, 0)) {
                return AdsorptionResult.ERROR;
            }
            if (atomName == null || atomName.isEmpty()) {
                return AdsorptionResult.ERROR;
            }
            if (!this.setButton(this.controller.adsElemButton, atomName)) {
                return AdsorptionResult.ERROR;
            }
            this.controller.updateAdsElemButton();
        } else {
            String adsorbateExt = null;
            if (atomName != null && !atomName.isEmpty()) {
                // extended format. e.g.,) NH3 @N ; PH3 @P
                adsorbateExt = new StringBuilder(adsorbate).append(" @").append(atomName).toString();
            }

            // Lookup order: "name @atom" when an atom is given, then the bare name, then the first
            // AdsorbateType display name starting with "name @". For example, "CO" with atom "C"
            // tries "CO @C" first.
            if (adsorbateExt != null && this.hasComboItem(this.controller.adsCombo, adsorbateExt)) {
                if (!this.setCombo(this.controller.adsCombo, adsorbateExt)) {
                    return AdsorptionResult.ERROR;
                }

            } else if (this.hasComboItem(this.controller.adsCombo, adsorbate)) {
                if (!this.setCombo(this.controller.adsCombo, adsorbate)) {
                    return AdsorptionResult.ERROR;
                }

            } else {
                String adsorbateExt1 = new StringBuilder(adsorbate).append(" @").toString();
                String adsorbateExt2 = null;
                List<AdsorbateType> adsorbateTypes = AdsorbateType.values();
                if (adsorbateTypes != null) {
                    for (AdsorbateType adsorbateType : adsorbateTypes) {
                        String name = adsorbateType == null ? null : adsorbateType.getDisplayName();
                        name = name == null ? null : name.trim();
                        if (name != null && !name.isEmpty() && name.startsWith(adsorbateExt1)) {
                            adsorbateExt2 = name;
                            break;
                        }
                    }
                }

                // The prefix match must also be present in the combo, or the molecule counts as
                // unknown rather than as an error.
                if (adsorbateExt2 == null || !this.hasComboItem(this.controller.adsCombo, adsorbateExt2)) {
                    return AdsorptionResult.UNKNOWN_MOLECULE;
                }
                if (!this.setCombo(this.controller.adsCombo, adsorbateExt2)) {
                    return AdsorptionResult.ERROR;
                }
            }
        }

        boolean status = this.pressButton(this.controller.adsNext);
        if (!status) {
            return AdsorptionResult.ERROR;
        }

        // Sites are matched by substring on the lowercased text, so "Bridge site" selects Bridge.
        // "top" is tested first, so text containing both words picks Top. Empty or unmatched text
        // also falls back to Top.
        if (site == null || site.isEmpty()) {
            status = status && this.setCombo(this.controller.siteCombo, "Top");

        } else if (site.contains("top")) {
            status = status && this.setCombo(this.controller.siteCombo, "Top");

        } else if (site.contains("bridge")) {
            status = status && this.setCombo(this.controller.siteCombo, "Bridge");

        } else if (site.contains("hollow")) {
            status = status && this.setCombo(this.controller.siteCombo, "Hollow");

        } else {
            status = status && this.setCombo(this.controller.siteCombo, "Top");
        }

        status = status && this.pressButton(this.controller.siteNext);
        if (!status) {
            return AdsorptionResult.ERROR;
        }

        // The site count is read after the site page has been confirmed. With no sites the call
        // fails. With neither a positive rate nor a count given, a single adsorbate is assumed.
        int numSites = this.modeler == null ? 0 : this.modeler.getNumSites();
        if (numSites < 1) {
            return AdsorptionResult.ERROR;

        } else if (rate <= 0.0 && numAdsorbates < 1) {
            numAdsorbates = 1;
        }

        // A count of one uses the single-adsorbate option. Every other case builds by rate.
        if (numAdsorbates == 1) {
            status = status && this.selectRadioButton(this.controller.sngRadio);

        } else {
            if (numAdsorbates > 0) {
                // Turns a count into a rate just above count/sites. For 3 of 10 sites, (0.1 + 3) /
                // 10 = 0.31. For 20 of 10 sites, the count is clipped to 10, giving 1.01, which is
                // capped at 1.0. When only a rate was given, it is used unchanged.
                rate = (0.1 + Math.min(numAdsorbates, numSites)) / numSites;
                rate = Math.min(rate, 1.0);
            }

            status = status && this.selectRadioButton(this.controller.rateRadio);
            status = status && this.setTextField(this.controller.rateField, Double.valueOf(rate), true);
            status = status && this.pressButton(this.controller.rateBuild);
        }

        if (status) {
            return AdsorptionResult.SUCCESS;
        } else {
            return AdsorptionResult.ERROR;
        }
    }
}
