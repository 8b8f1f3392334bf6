package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

/**
 * Builds JavaFX FileChooser filters from one list of lower-case patterns and its upper-case copy,
 * so each filter lists both spellings.
 */
public class FileFilters {
    /**
     * Patterns in the form "*.ext". Their order here sets their order inside every filter.
     */
    private final List<String> supportedExtensions;
    /**
     * Derived from supportedExtensions. It has to be rebuilt after that list changes.
     */
    private List<String> upperCaseExtensions;

    public FileFilters() {
        supportedExtensions = new ArrayList<String>();
        upperCaseExtensions = new ArrayList<String>();

        // Must stay in this order: upper-casing an empty list would leave no upper-case patterns.
        addSupportedExtensions();
        addUpperCaseExtensions();
    }

    private void addSupportedExtensions() {
        supportedExtensions.add("*.fit");
        supportedExtensions.add("*.fits");
        supportedExtensions.add("*.fts");
        supportedExtensions.add("*.nef");
        supportedExtensions.add("*.cr2");
        supportedExtensions.add("*.tif");
        supportedExtensions.add("*.tiff");
        supportedExtensions.add("*.png");
        supportedExtensions.add("*.jpg");
        supportedExtensions.add("*.jpeg");
        supportedExtensions.add("*.jpe");
        supportedExtensions.add("*.jfif");
        supportedExtensions.add("*.jif");
        supportedExtensions.add("*.cr3");
        supportedExtensions.add("*.arw");
        supportedExtensions.add("*.pef");
        supportedExtensions.add("*.orf");
        supportedExtensions.add("*.rwl");
        supportedExtensions.add("*.rw2");
        supportedExtensions.add("*.fff");
        supportedExtensions.add("*.3fr");
        supportedExtensions.add("*.raf");
        supportedExtensions.add("*.raw");
        supportedExtensions.add("*.dng");
    }

    private void addUpperCaseExtensions() {
        // Replaces the empty list made in the constructor. Stream.toList() returns an unmodifiable
        // list.
        upperCaseExtensions = supportedExtensions.stream()
                .map(String::toUpperCase)
                .toList();
    }

    /**
     * Matches by substring, not by suffix: "fit" matches "*.fit" and "*.fits", "tif" matches
     * "*.tif" and "*.tiff". Lower-case matches come first, then upper-case ones. JavaFX rejects an
     * ExtensionFilter with an empty list, so at least one term must match a supported pattern.
     */
    private List findExtensions(String term, String otherTerm, boolean uppercase) {
        List<String> extensions = new ArrayList<String>();

        List<String> filteredExtensions = supportedExtensions.stream()
                .filter(ext -> ext.contains(term) || ext.contains(otherTerm))
                .toList();

        if (uppercase) {
            List<String> filteredUpperCaseExtensions = upperCaseExtensions.stream()
                    .filter(ext -> ext.contains(term.toUpperCase()) || ext.contains(otherTerm.toUpperCase()))
                    .toList();
            extensions.addAll(filteredUpperCaseExtensions);
        }

        // The upper-case list is empty only when uppercase is false or nothing matched. The
        // unmodifiable filtered list is then returned as is.
        if (!extensions.isEmpty()){
            List<String> extensionsToReturn = new ArrayList<String>();

            Stream.of(filteredExtensions, extensions)
                .forEach(extensionsToReturn::addAll);

            return extensionsToReturn;
        } else {
            return filteredExtensions;
        }
    }

    /**
     * Holds every pattern in both cases: 24 lower-case plus 24 upper-case, 48 entries.
     */
    public void addAllFilter(FileChooser chooser){
        List<String> allExtensions = new ArrayList<String>();
        Stream.of(supportedExtensions, upperCaseExtensions)
                .forEach(allExtensions::addAll);

        // Filters appear in the chooser in the order the add methods are called.
        FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter("All supported file types", allExtensions);
        chooser.getExtensionFilters().add(allFilter);
    }

    public void addFitsFilter(FileChooser chooser) {
        // Get list of extensions
        List fitsExtensions = findExtensions("fit", "fts", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter fitsFilter = new FileChooser.ExtensionFilter("FITS", fitsExtensions);
        chooser.getExtensionFilters().add(fitsFilter);
    }

    public void addNefFilter (FileChooser chooser) {
        // Get list of Nef extensions
        List nefExtensions = findExtensions("nef", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter nefFilter = new FileChooser.ExtensionFilter("NEF", nefExtensions);
        chooser.getExtensionFilters().add(nefFilter);
    }

    public void addCr2Filter (FileChooser chooser) {
        // Get list of Cr2 extensions
        List cr2Extensions = findExtensions("cr2", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter cr2Filter = new FileChooser.ExtensionFilter("CR2", cr2Extensions);
        chooser.getExtensionFilters().add(cr2Filter);
    }

    public void addTiffFilter(FileChooser chooser) {
        // Get list of Tiff extensions
        List tiffExtensions = findExtensions("tif", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter tiffFilter = new FileChooser.ExtensionFilter("TIFF", tiffExtensions);
        chooser.getExtensionFilters().add(tiffFilter);
    }

    public void addPngFilter(FileChooser chooser) {
        // Get list of Png extensions
        List pngExtensions = findExtensions("png", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter pngFilter = new FileChooser.ExtensionFilter("PNG", pngExtensions);
        chooser.getExtensionFilters().add(pngFilter);
    }

    public void addJpegFilter(FileChooser chooser) {
        // Get list of Jpeg extensions
        List jpegExtensions = findExtensions("jpe", "jpg", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter jpegFilter = new FileChooser.ExtensionFilter("JPEG", jpegExtensions);
        chooser.getExtensionFilters().add(jpegFilter);
    }

    public void addCr3Filter(FileChooser chooser) {
        // Get list of Cr3 extensions
        List cr3Extensions = findExtensions("cr3", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter cr3Filter = new FileChooser.ExtensionFilter("CR3", cr3Extensions);
        chooser.getExtensionFilters().add(cr3Filter);
    }

    public void addArwFilter(FileChooser chooser) {
        // Get list of Arw extensions
        List arwExtensions = findExtensions("arw", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter arwFilter = new FileChooser.ExtensionFilter("Sony ARW", arwExtensions);
        chooser.getExtensionFilters().add(arwFilter);
    }

    public void addPefFilter(FileChooser chooser) {
        // Get list of Pef extensions
        List pefExtensions = findExtensions("pef", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter pefFilter = new FileChooser.ExtensionFilter("PEF", pefExtensions);
        chooser.getExtensionFilters().add(pefFilter);
    }

    public void addOrfFilter(FileChooser chooser) {
        // Get list of Orf extensions
        List orfExtensions = findExtensions("orf", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter orfFilter = new FileChooser.ExtensionFilter("ORF", orfExtensions);
        chooser.getExtensionFilters().add(orfFilter);
    }

    public void addRwlFilter(FileChooser chooser) {
        // Get list of Rwl extensions
        List rwlExtensions = findExtensions("rwl", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter rwlFilter = new FileChooser.ExtensionFilter("RWL", rwlExtensions);
        chooser.getExtensionFilters().add(rwlFilter);
    }

    public void addRw2Filter(FileChooser chooser) {
        // Get list of Rw2 extensions
        List rw2Extensions = findExtensions("rw2", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter rw2Filter = new FileChooser.ExtensionFilter("RW2", rw2Extensions);
        chooser.getExtensionFilters().add(rw2Filter);
    }

    public void addFffFilter(FileChooser chooser) {
        // Get list of Fff extensions
        List fffExtensions = findExtensions("fff", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter fffFilter = new FileChooser.ExtensionFilter("FFF", fffExtensions);
        chooser.getExtensionFilters().add(fffFilter);
    }

    public void add3frFilter(FileChooser chooser) {
        // Get list of 3fr extensions
        List _3frExtensions = findExtensions("3fr", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter _3frFilter = new FileChooser.ExtensionFilter("3FR", _3frExtensions);
        chooser.getExtensionFilters().add(_3frFilter);
    }

    public void addRafFilter(FileChooser chooser) {
        // Get list of Raf extensions
        List rafExtensions = findExtensions("raf", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter rafFilter = new FileChooser.ExtensionFilter("RAF", rafExtensions);
        chooser.getExtensionFilters().add(rafFilter);
    }

    public void addRawFilter(FileChooser chooser) {
        // Get list of Raw extensions
        List rawExtensions = findExtensions("raw", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter rawFilter = new FileChooser.ExtensionFilter("RAW", rawExtensions);
        chooser.getExtensionFilters().add(rawFilter);
    }

    public void addDngFilter(FileChooser chooser) {
        // Get list of Dng extensions
        List dngExtensions = findExtensions("dng", "xxx", true);

        // Add the filter to the FileChooser
        FileChooser.ExtensionFilter dngFilter = new FileChooser.ExtensionFilter("DNG", dngExtensions);
        chooser.getExtensionFilters().add(dngFilter);
    }
}
