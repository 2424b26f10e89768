import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Asks for a CSV file and a target MDB file, then imports the CSV data into it.
 * 
 * 
 */
class SaveFileListener implements ActionListener {
	final ExcelReader reader;

	/**
	 * Constructor
	 * @param reader - main class reference
	 */
	SaveFileListener(ExcelReader reader) {
		this.reader = reader;
	}

	public void actionPerformed(ActionEvent evt) {
		ExcelReader.showStatus = false;

		String csvflName = ExcelReader.getFileFromUser("Select CSV file",
				".csv");
		// Cancelling or giving an empty name ends the handler before anything is stored or
		// imported.
		if (csvflName == null || "".equals(csvflName)) {
			return;
		}

		String accessflName = ExcelReader.getSaveFileFromUser(
				"Enter MDB file to import the data", ".mdb");

		if (accessflName == null || "".equals(accessflName)) {
			return;
		}
		// The check is case-sensitive, so "data" becomes "data.mdb".
		if (!accessflName.endsWith(".mdb")) {
			accessflName += ".mdb";
		}
		ExcelReader.intersectionFileName = csvflName;
		ExcelReader.mdbFileName = accessflName;
		reader.handleSaveFile(csvflName, accessflName);
	}
}
