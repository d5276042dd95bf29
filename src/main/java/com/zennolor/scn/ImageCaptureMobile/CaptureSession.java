/*
 * Keeps the captured pages of one session in a lazily created shared instance and writes them out
 * as JPEG files or as a single PDF. Each Entry holds a page image path, a rotation in degrees and
 * the horizontal and vertical dpi, with the color mode read from settings when the page is added.
 * Deleting a page and saving each run on their own thread. The deleteTask and saveTask fields
 * allow only one of each to be pending, and each reports back on the main looper. Saving picks a
 * folder from the mode and the file format from settings, then hands the new URIs and an ErrorCode
 * to the activity.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.pelveno.core.writer.PdfPage;
import com.pelveno.core.writer.PdfPageContentStream;
import com.pelveno.core.writer.PdfWriter;
import com.pelveno.core.writer.common.PdfRectangle;
import com.pelveno.writer.image.bitmap.BitmapImageEncoder;
import com.pelveno.writer.image.bitmap.JpegImage;
import com.zennolor.scn.scan.ErrorCode;
import com.zennolor.scn.scan.ScanRequest.ColorMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CaptureSession implements Serializable
{
	/**
	 * One captured page. rotation is kept within 0..270 by rotateEntry, and colorMode is read from
	 * the settings at construction, so a later settings change does not alter pages already added.
	 */
	public static class Entry
	{
		public String    				path;
		public int       				rotation;
		public int       				width;
		public int       				height;
		public ColorMode       			colorMode;

		Entry(String path, int rotation, int currentWidth, int currentHeight)
		{
			this.path = path;
			this.rotation = rotation;
			this.width = currentWidth;       // Risoluzione orizzontale (dpi)
			this.height = currentHeight;    // Risoluzione verticale (dpi)
			ScanSettingsHelper settings = new ScanSettingsHelper();
			this.colorMode = ColorMode.fromLabel(settings.getColorValue());
		}
		
		Entry(String path, int rotation, int currentWidth, int currentHeight, int originX, int originY)
		{
			this.path = path;
			this.rotation = rotation;
			this.width = currentWidth;       // Risoluzione orizzontale (dpi)
			this.height = currentHeight;    // Risoluzione verticale (dpi)
			ScanSettingsHelper settings = new ScanSettingsHelper();
			this.colorMode = ColorMode.fromLabel(settings.getColorValue());
		}
	}

	/**
	 * Removes one page off the UI thread, then posts the callback to the main looper so the view
	 * can refresh; clearing deleteTask at the end lets deleteEntryAsync accept the next request.
	 */
	private class DeleteTask extends Thread {
		int   index;
		Callback callback;
		DeleteTask(int   index, Callback callback) {
			this.callback = callback;
			this.index = index;
		}

		@Override
		public void run() {
			// Raprezente il lavoro di rimozione della singola pagina dal modello
			removeEntry(index);

			// Il callback completa le operazioni necessarie per la view
			Handler mainHandler = new Handler(Looper.getMainLooper());
			if(mainHandler!=null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onDone();
					}
				});
			}
			deleteTask = null;
		}
	}

	public interface Callback
	{
		void onDone();
	}

    /**
     * Writes every page to the folder chosen by mode and reports the outcome. result starts as
     * NO_ERROR and is overwritten by whichever save method catches a failure; savedUris is the
     * list the activity receives.
     */
    private class SaveTask extends Thread
    {
		private ErrorCode result = ErrorCode.NO_ERROR;
		private MainActivity 	activity;
		private int          	mode;
		ArrayList<Uri> 			savedUris = new ArrayList<Uri>();

		public SaveTask(MainActivity activity, int mode)
        {
            this.activity = activity;
            this.mode = mode;
        }

		/**
		 * Writes one JPEG per page: it decodes the stored image, rotates it by the page rotation,
		 * compresses it at quality 100, then rewrites the file with the page dpi in the JFIF APP0
		 * header. All pages share one timestamp taken before the loop and get a 1-based suffix
		 * only when there is more than one page, so three pages end in _1.jpg, _2.jpg and _3.jpg.
		 * On any failure the returned list is emptied.
		 */
		public ArrayList<Uri> saveJpegs(File destinationFolder)
		{
			// Il formato e' il medesimo impostato come data e ora locale anteposto a ulteriori identificativi
			SimpleDateFormat sd = dateFormat(activity);

			// Prepara la lista dei path
			ArrayList<Uri> pathNames = new ArrayList<Uri>();
			String[] scannedFiles = new String[entries.size()];

			Bitmap b = null;
			File outputFile = null;
			FileOutputStream fileOutputStream = null;
			Date fileCreationTime = new Date();
			try
			{
				// Per ogni pagine.jpg
				for (int i = 0; i < entries.size(); i++)
				{
					String appendIndex = "";

					if (entries.size() > 1)
						appendIndex = "_" + String.valueOf(i + 1);

					// Effettua il salvataggio in jpeg dei file
					outputFile = new File(destinationFolder, sd.format(fileCreationTime) + appendIndex + ".jpg");
					fileOutputStream =
							new FileOutputStream(outputFile);
					b = BitmapFactory.decodeFile(new File(CaptureSession.this.getPath(i)).getAbsolutePath());

					// Crea la copia della matrice all'orientamento desiderato
					Matrix matrix = new Matrix();
					matrix.postRotate(CaptureSession.this.getRotation(i));
					// createBitmap with the matrix returns a new bitmap sized to the rotated
					// bounds, so a 90 degree turn swaps width and height; the filter flag smooths
					// the resampling.
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

					// Salva la pagina jpeg su storage
					b.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
					fileOutputStream.close();
					// The URI list and the scanner path array stay index-aligned with entries.
					pathNames.add(Uri.parse("file://" + outputFile.toString()));
					scannedFiles[i] = outputFile.getPath();
					// Libera memoria apena possibile
					b.recycle();
					b = null;

					// Utilizzo il metodo di inserimento APP0 coi valori di densita'
					FileInputStream fileInputStream = new FileInputStream(outputFile);
					byte[] data = new byte[fileInputStream.available()];
					fileInputStream.read(data);
					fileInputStream.close();

					// Scans for the APP0 marker pair FF E0. After the loop, position is the index
					// of the E0 byte, which is 3 for a file starting FF D8 FF E0.
					int pixel1 = data[0] & 0xFF;
					int pixel2 = data[1] & 0xFF;
					int position = 0;
					for (int p = 1; p < data.length - 1; p++)
					{
						if (pixel1 == 0xFF && pixel2 == 0xE0)
						{
							position = p;
							break;
						}
						pixel1 = data[p] & 0xFF;
						pixel2 = data[p + 1] & 0xFF;
					}

					// Ora inserisco i valori nl'APP0
					position += 10; // Skip length, identifier and version
					// From the E0 byte, 2 length bytes, the 5-byte identifier and 2 version bytes
					// lead to the units byte; value 1 means dots per inch and is followed by the X
					// and Y densities, high byte first.
					data[position] = 0x01; // jfif units
					int currentWidth = CaptureSession.this.getWidth(i); // Densita' orizzontale
					int currentHeight = CaptureSession.this.getHeight(i); // Densita' verticale
					// Each density is split high byte first, so 300 dpi becomes 0x01, 0x2C.
					data[position + 1] = (byte) (currentWidth >> 8 & 0xff);
					data[position + 2] = (byte) (currentWidth & 0xff);
					data[position + 3] = (byte) (currentHeight >> 8 & 0xff);
					data[position + 4] = (byte) (currentHeight & 0xff);

					// Salva le modifiche
					fileOutputStream = new FileOutputStream(outputFile);
					fileOutputStream.write(data);
					fileOutputStream.flush();
					fileOutputStream.close();
		            b = null;
				}

				// Registers all written files with the media scanner in one call so they are
				// indexed by the media store.
				MediaScannerConnection.scanFile(activity, scannedFiles, null, null);
			}
			catch (OutOfMemoryError e)
			{
				// An out-of-memory failure is reported as MEMWARNING and any other failure as
				// ERROR; in either case no URIs are returned.
				result = ErrorCode.MEMWARNING;
				pathNames.clear();
				e.printStackTrace();
			}
			catch (Exception e)
			{
				result = ErrorCode.ERROR;
				pathNames.clear();
				e.printStackTrace();
			}
			finally
			{
				if (fileOutputStream != null)
					try { fileOutputStream.close(); } catch (Exception e) { e.printStackTrace(); }

				// Recupero del file parziale creato
				if (result != ErrorCode.NO_ERROR && outputFile != null && outputFile.exists())
					outputFile.delete();
				
				if (b != null)
					b.recycle();
			}

			return pathNames;
		}

        /**
         * Builds one PDF with a page per entry, each page sized to its image at the page dpi, and
         * saves it under a timestamp name after all pages are added. A 2480-pixel-wide image at
         * 300 dpi gives 2480 / 300 * 72 = 595.2 points. Rotation is set on the page, so the image
         * pixels themselves are not rotated.
         */
        public ArrayList<Uri> savePdf(File destinationFolder)
        {
			// Il formato e' il medesimo impostato come data e ora locale anteposto a ulteriori identificativi
			SimpleDateFormat sd = dateFormat(activity);

			// Prepara la lista dei path
			ArrayList<Uri> pathNames = new ArrayList<Uri>();

			PdfWriter writer = new PdfWriter();
			try
			{
				for(int i = 0; i < entries.size(); i++)
				{
					// Risoluzione dell'immagine, le dimensioni della pagina, lo stream
					float horizontalDpi = CaptureSession.this.getWidth(i); 						// Risoluzione orizzontale (dpi)
					float verticalDpi = CaptureSession.this.getHeight(i); 						// Risoluzione verticale (dpi)
					File imageFile = new File(getPath(i));

					// Get the dimensions of an image to prepare the correct size in the format.
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode reads the pixel size without allocating the bitmap.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
					int imageOriginalWidth = options.outWidth;
					int imageOriginalHeight = options.outHeight;
					// Calculate the page size in points from pixels and dpi
					float imageWidth = (imageOriginalWidth / horizontalDpi) * 72.0f;
					float imageHeight= (imageOriginalHeight / verticalDpi) * 72.0f;
					// Crea una pagina delle dimensioni dell'immagine
					PdfRectangle pageSize = new PdfRectangle(imageWidth, imageHeight);
					PdfPage page = new PdfPage(pageSize);
					writer.addPage(page);

					page.setRotation(CaptureSession.this.getRotation(i));

					// Aggiungi l'immagine su pagina
					PdfPageContentStream stream = new PdfPageContentStream(writer, page);
					Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					
					// The decoded bitmap is released as soon as it is encoded, before the next
					// page is decoded.
					JpegImage image = BitmapImageEncoder.encode(writer, bitmap, 1.0f);
					bitmap.recycle();
					// The image is drawn at the origin using the same points formula as the page
					// size, so it covers the whole page.
					stream.drawImage(image,0.0f,0.0f, (image.getWidth() / horizontalDpi) * 72.0f, (image.getHeight() / verticalDpi) * 72.0f);
					stream.close();
				}

				// Nome del file con data e ora
				Date fileCreationTime = new Date();
				// The PDF name has no page suffix because all pages go into this one file.
				File outputFile = new File(destinationFolder, sd.format(fileCreationTime) + ".pdf");

				writer.save(outputFile);
				writer.close();

				// Aggiungere il PDF appena creato tramite MediaScannerConnection ad un array di percorsi
				String[] scannedFilePath = {outputFile.getPath()};
				String[] scannedMimeType = {"application/pdf"};
				MediaScannerConnection.scanFile(activity, scannedFilePath, scannedMimeType, null);
				pathNames.add(Uri.parse("file://" + outputFile.toString()));
			}
			catch (OutOfMemoryError e)
			{
				result = ErrorCode.MEMWARNING;
				pathNames.clear();
				e.printStackTrace();
			}
			catch (Exception e)
			{
				result = ErrorCode.ERROR;
				pathNames.clear();
				e.printStackTrace();
			}
            return pathNames;
        }

        /**
         * Mode 0 saves under the app-name folder in external storage, and modes 1 and 2 save under
         * a tmp folder with spaces removed. Any other mode answers at once with an empty list and
         * NO_ERROR. If the settings select neither JPEG nor PDF, nothing is written and the empty
         * list is reported.
         */
        @Override
        public void run()
        {
        	File folder = null;

        	// Specifico il target che deve ricevere il file
			switch(this.mode)
			{
				case 0: // Destinazione locale
					folder = new File(Environment.getExternalStorageDirectory(), "Acme/" + activity.getResources().getString(R.string.EW_APPLICATION_NAME));
					break;
				case 1:
				case 2:
					String prefix = "tmp/";
					prefix = prefix + activity.getString(R.string.EW_APPLICATION_NAME);	// Un sottofolder che serve a raggruppare gli share in un unico container.
					// Spaces are removed from the whole relative path, so "tmp/My App" becomes
					// "tmp/MyApp".
					String shortenFolder = stripSpaces(prefix);
					folder = new File(Environment.getExternalStorageDirectory(), shortenFolder);
					break;
				default:
					// Modalita' sconosciuta: risponde subito all'activity senza salvare
					saveTask = null;
					activity.onShareResult(mode, savedUris, result);
					return;
			}
			ensureDirectory(folder);

			ScanSettingsHelper settings = new ScanSettingsHelper();
			if (settings.isJpegFile())
				savedUris = saveJpegs(folder);
			else if(settings.isPdfFile())
				savedUris = savePdf(folder);

            // saveTask is cleared before the result is posted, so saveAsync accepts a new save
            // even before the activity has handled this result.
            saveTask = null;

            // onShareResult is posted to the main looper so the activity handles it on the UI
            // thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.onShareResult(mode, savedUris, result); // Trasferisce il controllo all'activity
                    }
                });
            }
        }
    }

    /**
     * The lazily created shared session. entries is its only serialized state, since both task
     * fields are transient.
     */
    private static CaptureSession instance;
    private ArrayList<Entry> entries = new ArrayList<Entry>();

	private transient SaveTask   		saveTask;
	private transient DeleteTask 		deleteTask;

    public static CaptureSession getInstance()
    {
        if (instance == null)
            instance = new CaptureSession();
        return instance;
    }

	private String stripSpaces(String prefix)
	{
		return prefix != null ? prefix.replaceAll(" ", "") : null;
	}

	/**
	 * Builds a file-name pattern from the system date format. Characters outside the class of y,
	 * M, d, & and ^ are dropped, runs of y, M and d become yyyy, MM and dd, and HHmmss is
	 * appended, so "dd/MM/yyyy" gives "ddMMyyyyHHmmss". With no system setting, the default
	 * SimpleDateFormat pattern is the starting point.
	 */
	private SimpleDateFormat dateFormat(Context context)
	{
		String dateFormatString = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		if (dateFormatString == null || dateFormatString.isEmpty())
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
			dateFormatString = simpleDateFormat.toPattern();
		}
		dateFormatString = dateFormatString.replaceAll("[^y&^M&^d]", "").replaceAll("y+", "yyyy").replaceAll("M+", "MM").replaceAll("d+", "dd");
		dateFormatString += "HHmmss";

		return new SimpleDateFormat(dateFormatString);
	}

	/**
	 * Returns true only when it created the folder; an existing folder gives false.
	 */
	private boolean ensureDirectory(File folder)
	{
		boolean result = false;
		if (folder != null && !folder.exists())
			result = folder.mkdirs();
		return result;
	}

    /**
     * Adds a quarter turn and wraps at a full turn, so 270 becomes 0.
     */
    public void rotateEntry(int i)
    {
        entries.get(i).rotation += 90;
        if (entries.get(i).rotation >= 360)
            entries.get(i).rotation -= 360;
    }

	/**
	 * While a delete is running, a new request is dropped and its callback is never called.
	 */
	public void deleteEntryAsync(int i, Callback callback)
	{
		// Se il task e' gia' in corso.... non e' possibile rimuovere una seconda pagina
		if(deleteTask == null)
		{
			// Altrimenti la risposta e' di require l'aggiornamento della view
			deleteTask = new DeleteTask(i, callback);
			deleteTask.start();
		}
	}

    public void addEntry(String path, int currentWidth, int currentHeight)
    {
        addEntry(path, 0, currentWidth,currentHeight);
    }

    public void addEntry(String path, int rotation, int currentWidth, int currentHeight)
    {
        Entry entry = new Entry(path, rotation, currentWidth, currentHeight);
        entries.add(entry);
    }

	public void addEntry(String path, int currentWidth, int currentHeight, int originX, int originY)
	{
		Entry entry = new Entry(path, 0, currentWidth, currentHeight, originX, originY);
		entries.add(entry);
	}

    public boolean saveAsync(MainActivity activity, int mode)          // Il mode indica la destinazione del salvataggio
    {
        boolean started = false;

        if (saveTask == null)
        {
            saveTask = new SaveTask(activity, mode);
            saveTask.start();

            started = true;
        }

        return started;
    }

	public void clearEntries()
	{
		for(Entry entry : entries)
		{
			File file = new File(entry.path);
			if(file.exists())
				file.delete();
		}

		entries.clear();
	}

    /**
     * Indexes at or past the end are ignored; the image file is deleted before the entry is
     * removed.
     */
    public void removeEntry(int i)
    {
        if (i < entries.size())
        {
            File file = new File(entries.get(i).path);
            if (file.exists())
                file.delete();
            entries.remove(i);
        }
    }

    /**
     * Past the end, the getters return defaults: a null path, rotation 0, and 200 dpi for width
     * and height.
     */
    public String getPath(int i)
    {
        return entries.size() > i ? entries.get(i).path : null;
    }

    /**
     * Returns the live list, so any change a caller makes changes the session.
     */
    public ArrayList<Entry> getEntries()
    {
        return entries;
    }

    public int getRotation(int i)
    {
        return entries.size() > i ? entries.get(i).rotation : 0;
    }

	public int getWidth(int i)
	{
		return entries.size() > i ? entries.get(i).width : 200;
	}

	public int getHeight(int i)
	{
		return entries.size() > i ? entries.get(i).height : 200;
	}
}
