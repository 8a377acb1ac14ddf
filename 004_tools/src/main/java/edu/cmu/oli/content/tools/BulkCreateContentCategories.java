package edu.cmu.oli.content.tools;

import edu.cmu.oli.content.interfaces._ContentCategoryService;
import edu.cmu.oli.content.interfaces._ContentService;
import edu.cmu.oli.content.model.ContentCategory;
import edu.cmu.oli.content.model.OrganizationInfo;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.util._ContentCategoryServiceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.naming.NamingException;

/**
 * Tool that provides an convenient way to bulk create content categories on OLI course builder.
 */
public class BulkCreateContentCategories {

	/**
	 * Entry method for users executing this class from the command line.
	 * @param args an optional <code>-o</code> flag, the tab-delimited text file
	 * of categories to import into the OLI content repository, and an optional
	 * line number to start processing at.
	 */
	public static void main (final String[] args) {

		// Between one and three arguments are accepted: the optional -o flag, the file path, and
		// the optional starting line number.
		if (args.length < 1 || args.length > 3) {
			System.err.println("USAGE: java BulkCreateContentCategories [-o] file.txt [line number]");
			System.err.println();
			System.err.println("Bulk create content categories listed on OLI course builder.");
			System.err.println("Content categories are specified as rows in a tab delimited text file.");
			System.err.println("Use the -o option to process an organizations pattern matching file");
			System.err.println("See documentation for text file format. If specified, processing will");
			System.err.println("start at the given line number.");
			System.err.println();
			System.exit(1);
		}

		System.out.println("BulkCreateContentCategories version 1.0");
        System.out.println("Copyright 2011 Sample Institute");
        System.out.println();

        // argIndex walks through args so that the optional -o flag shifts the path and line number
        // one position to the right.
        int 	argIndex 			= 0;
        String	path				= args[argIndex++];
        boolean	using_org_matching	= false;

        // Only the first argument is checked for the flag, so -o must come before the file name.
        if (args[0].equalsIgnoreCase("-o")) {
            path = args[argIndex++];
        	using_org_matching = true;
        }

        File file = new File(path);
        if (!file.canRead()) {
			System.err.println("ERROR: file does not exist or cannot be read");
			System.err.println();
			System.exit(1);
        }

        // Line numbers count from zero in the processing loops, so a start line of 1 skips the
        // first line of the file, such as a header row.
        int startLine = 1;

        if (args.length > argIndex) {
        	try {
        		startLine = Integer.parseInt(args[argIndex++]);
        	}
        	catch (NumberFormatException nfe) {
				System.err.println("ERROR: line number must be a non-negative integer");
				System.err.println();
				System.exit(1);
        	}
        	// Zero is accepted and means that processing starts at the first line of the file.
        	if (startLine < 0) {
				System.err.println("ERROR: line number must be a non-negative integer");
				System.err.println();
				System.exit(1);
        	}
        }

        BulkCreateContentCategories bulkLoder = new BulkCreateContentCategories();
        if (using_org_matching) {
        	bulkLoder.bulkLoadOrgs(file, startLine);
        }
        else {
        	bulkLoder.bulkCreateContentCategories(file, startLine);
        }

	}

	/**
	 * Bulk import of content related categories when used with the organizations
	 * regular expression patterns.
	 * @param file the file containing the regular expression patterns and category
	 * column data.
	 * @param startLine the starting line if other than the first.
	 */
	public void bulkLoadOrgs(File file, int startLine) {

		// Any unexpected failure, including a failure to create a service, ends the program with
		// exit status 1 after the stack trace is printed.
		try {
			BufferedReader 			read 				= null;
			try {
				read = new BufferedReader(new FileReader(file));
				String 					line 				= null;
				String[]				fields 				= null;
				int						lineNo				= 0;
				int[]					required			= null;
				Pattern					patt				= null;
				int						rows				= 0; // a count of rows processed
				OrganizationInfo[]		pool				= null;
				int						records				= 0; // a count of category records inserted

				// define which categories are required from the file.
				required = new int[2];
				required[0]				= 0; // title
				required[1]				= 1; // org pattern

				// The whole organization list is fetched once and then matched against every
				// pattern row, so organizations added during the run are not seen.
				pool = contentSvc.getOrganizationInfo();

				// lineNo is advanced only on skipped lines and fully processed rows, so after a
				// break it still points at the failing line and can be passed back as the resume
				// line.
				while (( line = read.readLine() ) != null) {

					/*
						Don't process lines until specified line.
					*/
					if (lineNo < startLine) {
						lineNo++;
						continue;
					}

					// Trailing empty fields are dropped by split, so a line such as "title<TAB>"
					// counts as one field and fails the completeness check.
					fields = line.split("\\t");

					// Only accept complete records with minimum required set
					if (fields.length < required.length) {

						System.err.printf("ERROR: line %2d: incomplete record, contains %d of %d required fields\n",
								lineNo, fields.length, required.length);
						System.err.println();
						// A bad row stops the whole run instead of skipping that row, so the
						// summary can report where to resume.
						break;
					}


					int findex = 0;

					/*
						Category Title
							Unique title or category name.
							#1. REQUIRED COLUMN.
					*/
					String temp = fields[findex++];
					if(temp == null || "".equals(temp.trim())) {

						System.err.printf("ERROR: line %2d: category title not specified\n", lineNo);
						System.err.println();
						break;
					}

					/*
						Organization Regular Expression Pattern
							Pattern matching zero or more organization identifiers.
							#2. REQUIRED COLUMN
					*/
					String p = null;
					if (fields.length > findex ) {
						p = fields[findex++];
					}
					// The pattern is searched for anywhere in the organization id, not matched
					// against the whole id, so "econ" matches both "econ_default" and "microecon".
					patt = Pattern.compile(p);

					/*
						Organization Fields
							We create new records with organizations whose ids are matched
							by the pattern. If no organization is matched, we do not add a record.
					*/

					for (OrganizationInfo info : pool) {

						if (patt.matcher(info.getId()).find()) {

							try {
								// One category is created for each matching organization, so a
								// single row can add zero or several records.
								contCatLocalHome.create(
									info.getTitle(), 		// Organization title.
									info.getDescription(),	// Organization description.
									null, 					// organization root id
									null,					// organization version id
									records,				// ordinal: number of categories created so far
									info.getGuid(), 		// organization guid
									temp,					// category title
									new Date()				// last modified date.
								);
								// records is the running count for the whole run and is also used
								// as the ordinal of the next category, so ordinals rise 0, 1, 2
								// across all rows.
								records++;
							}
							catch (Exception ex) {

								// A failed create is only reported; the loop moves on to the
								// remaining organizations and rows.
								System.err.printf("ERROR: line %2d: error while creating category: %s\n", lineNo, ex.getLocalizedMessage());
								System.err.println();
							}

						}
					}

					rows++;
					lineNo++;
				}

				System.out.println();
				System.out.printf("Successfully created %d categories.  %d lines processed, resume on line %d.\n", records, lineNo - startLine, lineNo);
				System.out.println();

			}
			finally {

				if (read != null) {

					read.close();
				}
			}

		}
		catch (Throwable e) {

			System.err.println("ERROR: an unexpected error has occurred");
			System.err.println(e.getLocalizedMessage());
			System.err.println();
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Bulk import of content related categories when used with the organization
	 * as they are defined in the database.
	 * @param file the file containing the column data.
	 * @param startLine the starting line if other than the first.
	 */
	public void bulkCreateContentCategories(File file, int startLine) {

		try {
			BufferedReader 			read 				= null;
			try {
				read = new BufferedReader(new FileReader(file));
				String 					line 				= null;
				String[]				fields 				= null;
				int						lineNo				= 0;
				int[]					required			= null;

				// define which categories are required from the file.
				required = new int[2];
				required[0]				= 0; // category title
				required[1]				= 1; // organization ordinal

				int						records				= 0; // a count of category records inserted

				// This mode needs no organization lookup, because every organization column is
				// read straight from the row.
				while (( line = read.readLine() ) != null) {

					int	findex	= 0;

					/*
						Don't process lines until specified line.
					*/
					if (lineNo < startLine) {
						lineNo++;
						continue;
					}

					fields = line.split("\\t");

					// Only accept complete records with minimum required set
					if (fields.length < required.length) {

						System.err.printf("ERROR: line %2d: incomplete record, contains %d of %d required fields\n",
								lineNo, fields.length, required.length);
						System.err.println();
						// Processing stops at the first bad row, and lineNo still points at that
						// row, which is the value to use when restarting.
						break;
					}

					/*
						Category title
							The title is required.
							#1. REQUIRED COLUMN.
					*/
					String title = fields[findex++];
					if(title == null || "".equals(title.trim())) {

						System.err.printf("ERROR: line %2d: category title not specified\n", lineNo);
						System.err.println();
						break;
					}

					/*
						Organization Ordinal
							Must be a non-negative number.
							#2. REQUIRED COLUMN
					*/
					int ordinal = Integer.parseInt(fields[findex++]);

					if (ordinal < 0) {

						System.err.printf("ERROR: line %2d: ordinal not specified\n", lineNo);
						System.err.println();
						break;
					}

					/*
						Organization Title
					*/
					String title_o = null;
					// The five organization columns are optional and positional; a blank or
					// all-whitespace value is passed on as null.
					if (fields.length > findex) {
						title_o = fields[findex++];
						if("".equals(title_o.trim())) {

							title_o = null;
						}
					}

					/*
						Organization Description
					*/
					String desc_o = null;
					if (fields.length > findex) {
						desc_o = fields[findex++];
						if("".equals(desc_o.trim())) {

							desc_o = null;
						}
					}

					/*
						Organization Root
					*/
					String root_o = null;
					if (fields.length > findex) {
						root_o = fields[findex++];
						if("".equals(root_o.trim())) {

							root_o = null;
						}
					}

					/*
						Organization Version
					*/
					String vers_o = null;
					if (fields.length > findex) {
						vers_o = fields[findex++];
						if("".equals(vers_o.trim())) {

							vers_o = null;
						}
					}

					/*
						Organization Guid
					*/
					String guid_o = null;
					if (fields.length > findex) {
						guid_o = fields[findex++];
						if("".equals(guid_o.trim())) {

							guid_o = null;
						}
					}

					ContentCategory cat = null;

					try {

						cat = contCatLocalHome.create(
								title_o,
								desc_o,
								root_o,
								vers_o,
								ordinal,
								guid_o,
								title,
								new Date()		// last modified date.
							);

						assert cat != null;

					}
					catch (Exception ex) {

						System.err.printf("ERROR: line %2d: error while creating category: %s\n", lineNo, ex.getLocalizedMessage());
						System.err.println();
						// A failed create also stops the run here, unlike the pattern mode, which
						// keeps going.
						break;
					}

					records++;
					lineNo++;
				}

				System.out.println();
				// The resume line is the first line that was not processed, so passing it back as
				// the start argument continues where this run left off.
				System.out.printf("Successfully created %d categories.  %d lines processed, resume on line %d.\n", records, lineNo - startLine, lineNo);
				System.out.println();

			}
			finally {

				if (read != null) {

					read.close();
				}
			}

		}
		catch (Throwable e) {

			System.err.println("ERROR: an unexpected error has occurred");
			System.err.println(e.getLocalizedMessage());
			System.err.println();
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Only the main method accesses this.
	 */
	private BulkCreateContentCategories() {

		try {
			// Both services are obtained when the object is built, and any lookup or create
			// failure is rethrown unchecked.
			contCatLocalHome = _ContentCategoryServiceUtil.getHome().create();
		} 
		catch (NamingException e) {
			throw new RuntimeException(e);
		} 
		catch (CreateException e) {
			throw new RuntimeException(e);
		} 
		catch (RemoteException e) {
			throw new RuntimeException(e);
		}

		try {
			contentSvc = ContentServiceFactory.getDefaultInstance().getContentServiceHome().create();
		}
		catch (ContentServiceException e) {
			throw new RuntimeException(e);
		} 
		catch (CreateException e) {
			throw new RuntimeException(e);
		} 
		catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}
	
	private final _ContentCategoryService contCatLocalHome;
	private final _ContentService contentSvc;
}
