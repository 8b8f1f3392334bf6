/*
 * Finds faulty dark columns in a raw frame and replaces their pixels, as a Swing background task
 * that rewrites the raster of input[1] in place. correctColumns first estimates a location and
 * scale for each 32-pixel patch. It then runs up to five passes: strip workers score columns in
 * eight row strips, entries above a sigma-based threshold mark three strips of that column in
 * columnMap, and apply workers correct the marked pixels in sampleMap before it is written back.
 * Monochrome data is handled as one band, Bayer CFA data is scanned on a CFA mosaic with every
 * band corrected, and other multi-band data is returned untouched. Each worker group is joined
 * before the shared fields it can reach through this are replaced.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class CosmeticColdColumnCorrector extends SwingWorker {
	
	/**
	 * After the strip workers run, the three arrays of width*stripCount entries are read as score,
	 * column x and strip index. The field is nulled after each pass and at the end.
	 */
	float[][] scores;
	/**
	 * Parameter array shared with the caller: element 1 is the BufferedImage whose raster is
	 * changed in place, and element 22 is an optional CFA flag string.
	 */
	private Object[] input;
	/**
	 * Sigma multiplier: an entry is marked when its score exceeds the location plus this factor
	 * times the scale of all scores.
	 */
	private float thresholdFactor;
	/**
	 * One byte per pixel, indexed x + y*width. 127 keeps the pixel; the monochrome path marks with
	 * -1 and the CFA path with 0.
	 */
	byte[] columnMap;
	/**
	 * Samples of a single band in row-major order. It is refilled before each scan and each band,
	 * and nulled once written back.
	 */
	double[] sampleMap;
	double[] kernelMap;
	private double kernelRadiusValue;
	int width;
	double kernelScale;
	int kernelSize;
	int kernelRadius;
	private double kernelHalfWidth;
	int height;
	private int pixelCount;
	private int bandCount;
	
	
	
	/**
	 * Stores references only; the image is read and changed when the task runs, not here.
	 */
	public CosmeticColdColumnCorrector( Object[] inputObject, float sigma ) {
		input = inputObject;
	    thresholdFactor = sigma;
	}

	
	
	
	
	/**
	 * Reads kernelRadiusValue, so kernelRadiusValue must be set before this is called. Each call
	 * replaces kernelMap with a new array.
	 */
	private void createTriangularKernel( double halfWidth ) {
		// triangular kernel of radius halfWidth, sampled in steps of 1/kernelScale
		kernelScale = 1000.0;
		// With kernelRadiusValue = 12 and kernelScale = 1000 this gives 24001 samples, spanning x from
		// -12 to +12.
		double[] kernel = new double[(int)Math.ceil((2.0*kernelRadiusValue*kernelScale)+1.0)];
		// Sample i lies at x = -kernelRadiusValue + i/kernelScale. So i = 12000 is x = 0 with
		// value 12, x = ±6 gives 6, and both ends give 0 because the test is strict.
		for( int i=0; i<kernel.length; i++ ) {
			double x = -kernelRadiusValue+(i/kernelScale);
			if( Math.abs(x) < halfWidth ) 
				kernel[i] = (halfWidth-Math.abs(x));
			else
				kernel[i] = 0;
		}
		kernelMap = kernel;
	}
	
	
	
	
	
	
	protected Object[] correctColumns() {

		// set some variables & constants		
		width = ((BufferedImage)input[1]).getRaster().getWidth();
		height = ((BufferedImage)input[1]).getRaster().getHeight();
		bandCount = ((BufferedImage)input[1]).getRaster().getNumBands();
		pixelCount = width*height;
		// Example: kernelHalfWidth = 12 gives kernelSize = ceil(24) = 24, raised to the odd 25, so
		// kernelRadiusValue = kernelRadius = 12.
		kernelHalfWidth = 12.0;	// kernel radius
		kernelSize = (int)Math.ceil(2.0*kernelHalfWidth);
		// An odd size keeps a centre sample, so the radius (kernelSize-1)/2 is a whole number.
		if( (kernelSize&1) == 0 )
			kernelSize++;
		kernelRadiusValue = (kernelSize-1)/2;
		kernelRadius = (kernelSize-1)/2;
		
		// Must follow the radius assignment, because createTriangularKernel sizes its array from
		// kernelRadiusValue.
		createTriangularKernel(kernelHalfWidth);
		
		
		int processors = AstroPixelProcessor.threadCount;
		// Rows are split into one section per thread, and the +1 absorbs the remainder. For
		// example, height 1000 with 8 threads gives 126-row sections, the last one 882..1008
		// clamped to 1000.
		int sectionHeight = height/processors+1;
		int[][] sections = new int[processors][2];
		for( int i=0; i<processors; i++ ) {
			sections[i][0] = i*sectionHeight		 ;
			sections[i][1] = i*sectionHeight+sectionHeight	 ;
			if( sections[i][1] > height ) sections[i][1] = height;
		}
		
		
			
		
		
		/*
		    MONOCHROME DATA
		*/
		if( bandCount == 1 ) {
			ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Cold Column Correction: monochrome data" );
		
			// init hot/cold pixel maps
			/*
			    127 = regular pixels
			        -1 = Hot Pixels
			          0 = Cold pixels
			*/
			columnMap = new byte[pixelCount];
			// Every pixel starts as regular; only the marking step of each pass changes entries.
			for( int i=0; i<pixelCount; i++ )	
				columnMap[i] = 127;
			
			// init other variables for the estimator
			int columnStep = height/32;
			int rowCells = 0;
			int columnCells = 0;
			double[][] patchStats;
			
			// get pixeldata
			sampleMap = new double[pixelCount];
			((BufferedImage)input[1]).getRaster().getSamples( 0, 0, width, height, 0, sampleMap );
	
			// create hot pixel map
			ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Cold Column Correction: creating cosmetic Hot Pixel Map..." );
			boolean useGlobal = false;
			String normalization = AstroPixelProcessor.normalizationOptions[1];
			String estimateMode = AstroPixelProcessor.estimateModes[0];
			int patchSize = 32;
			// Layout of 32-pixel patches over the whole image. The result array is handed to the
			// estimator both as patches and through setPatchLayout.
			Object[] result = PatchLayoutBuilder.createPatchLayout( width, height, patchSize, 0,  useGlobal );
			int[][] patches = (int[][])result[0];
			LocationAndScaleEstimateWorker estimator = new LocationAndScaleEstimateWorker( null, sampleMap, normalization, estimateMode, true, patchSize, width, height, false, 0, patches, useGlobal );
			estimator.setPatchLayout( result );
			result = null;					
			AppPreferences.executor.submit(estimator);
			// Polls every millisecond. An interrupt during the sleep is ignored here; only this
			// task's cancellation stops the estimator and ends with null.
			while (!estimator.isDone()){
		 		try{ Thread.sleep(1);} catch(InterruptedException inte){}
				if( this.isCancelled() ) { estimator.cancel(true); estimator = null; return null; }
			}
			// get() surfaces estimator failures. Each caught exception cancels this task, and the
			// isCancelled check after the try turns that into a null result.
			try {
	            estimator.get();
	        } catch (InterruptedException inte) {
	            cancel(true);
	        } catch (ExecutionException e) {
	        	ModuleErrorDialog.showModuleError( e, new String("LokationAndScaleEstimateWorker") );
	            cancel(true);
	        } catch (CancellationException ce) {
	            cancel(true);
	    	}
			if( this.isCancelled() ) { estimator = null; return null; }
			result = null;
			// Result positions as read: 0 patch corners, 1 locations, 2 scales, 3-4 cell counts,
			// 5-6 steps, 7-8 offsets. Only index 0 of the location and scale arrays is used.
			result = estimator.getResults();
			patches = (int[][])result[0];
			double[][] locations = (double[][])result[1];
			double[][] scales = (double[][])result[2];
			columnCells = (Integer)result[3];
			rowCells = (Integer)result[4];
			columnStep = (Integer)result[5];
			int rowStep = (Integer)result[6];
	 		int columnOffset = (Integer)result[7];
			int rowOffset = (Integer)result[8];
			
			// transform hot/cold pixelarea coordinates to old format & free estimator
			int ct = patches.length;
			// Rows 0 and 1 hold patch x and y, rows 2 and 3 hold location and scale, with one
			// column per patch.
			patchStats = new double[4][ct]; // x,y,location,scale
			for( int i=0; i<ct; i++ ) {
				patchStats[0][i] = patches[i][0];
				patchStats[1][i] = patches[i][1];
				patchStats[2][i] = locations[0][i];
				patchStats[3][i] = scales[0][i];
			}
			result = null; patches = null; locations = null; scales = null;
			// The estimates are already copied into patchStats, so the estimator's own arrays can
			// be released before the passes start.
			estimator.releaseResults();
			estimator = null;
			
						
			// get the column statistic					
			int stripCount = 8;
			// With height 1000 each strip is 125 rows. Rows past stripCount*stripHeight, such as
			// rows 1000..1002 of a 1003-row image, fall outside every strip.
			int stripHeight = height/stripCount;
			// Each pass rescans the raster as corrected by the previous pass. The goOn rules below
			// end the loop early when a pass marks few column parts.
			for( int p=0; p<5; p++ ) { // up to 5 times !!!

				// execute multiple worker threads					
			    scores = new float[3][width*stripCount];
				// Re-read because the previous pass nulled sampleMap after writing its corrected
				// samples back.
				sampleMap = new double[pixelCount];
				((BufferedImage)input[1]).getRaster().getSamples( 0, 0, width, height, 0, sampleMap );
				HotColumnMapWorker[] mapWorkers =  new HotColumnMapWorker[stripCount]; // for Hot Pixel Maps
				for( int i=0; i<stripCount; i++ ) {
					int startY = i*stripHeight;		int endY = startY+stripHeight;
					// The row range is clamped to [2, height-2), so map workers keep a two-row margin.
					if( startY < 2 ) startY = 2;
					if( endY > height-2 ) endY = height-2;
					// Strip index i is passed so that each score entry can carry the strip it came
					// from.
					mapWorkers[i] = new HotColumnMapWorker( this, startY, endY, i, columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells, patchStats );
					AstroPixelProcessor.workerPool.submit(mapWorkers[i]);
				}
				// Workers are joined in order. An interrupt while waiting cancels every unfinished
				// worker, drops the array and ends with null.
				for( int i=0; i<stripCount; i++ ) {
					while (!mapWorkers[i].isDone()){
				 		try{ Thread.sleep(1);} catch(InterruptedException inte){
				 			if( mapWorkers != null) {
								for( int l=0; l<stripCount; l++ ) {
									if( mapWorkers[l] != null ) {
										if( !mapWorkers[l].isDone() ) mapWorkers[l].cancel(true);
										mapWorkers[l] = null;
									}
								}
								mapWorkers = null;
							}
				 		return null; }
					}
					try {
						mapWorkers[i].get();
						mapWorkers[i] = null;
					} catch (InterruptedException inte){
						this.cancel(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError( e, new String("HotColumnMapWorker") );
						this.cancel(true);
					} catch (CancellationException ce) {
						this.cancel(true);
					}
					// A failure in get() has already cancelled this task, so the remaining workers
					// are stopped before returning null.
					if( this.isCancelled() ) {
						if( mapWorkers != null) {
							for( int l=0; l<stripCount; l++ ) {
								if( mapWorkers[l] != null ) {
									if( !mapWorkers[l].isDone() ) mapWorkers[l].cancel(true);
									mapWorkers[l] = null;
								}
							}
							mapWorkers = null;
						}
						return null;
					}
				}
				// After a full join every slot is already null, so this loop only acts on entries
				// left behind.
				if( mapWorkers != null) {
					for( int i=0; i<stripCount; i++ ) {
						if( mapWorkers[i] != null ) {
							if( !mapWorkers[i].isDone() ) mapWorkers[i].cancel(true);
							mapWorkers[i] = null;
						}
					}
					mapWorkers = null;
				}
				
								
				float[][] ranking = null;
				float threshold = -1;	

				// Transposing turns the three parallel arrays into rows of [score, x, strip]. The
				// comparator then sorts these rows by score, highest first.
				ranking = ArrayUtils.transpose(scores);
				Arrays.sort(ranking, new DescendingRowComparator(this) );
				// The threshold uses all width*stripCount entries, not just the ones examined below.
				float location = ArrayStatistics.location( scores[0], true ); 
				float scale = ArrayStatistics.scale( scores[0], location );				
				// Example: location 0.5, scale 0.1 and thresholdFactor 3 give a threshold of 0.8.
				threshold = location+(thresholdFactor*scale);
				ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Cold Column Correction: found cold column threshold..." );
								
				int numCorrection = 0;

				// Reset every pass so that marks already applied in the previous pass are not
				// applied again.
				for( int i=0; i<pixelCount; i++ ) columnMap[i] = 127; // init columnMap
				// Only the first width entries of the sorted list are examined.
				for( int i=0; i<width; i++ ) {
					if( ranking[i][0] > threshold ) {
						// mark three row blocks of this column, starting one block above the found one
						int lowerRow = ((Math.round(ranking[i][2])-1)*stripHeight); // row block index
						int upperRow = lowerRow + (3*stripHeight);
 						int x = (int)Math.round(ranking[i][1]); // column x
						// Counts column parts above the threshold, not pixels changed, so there
						// are at most width of them per pass.
						numCorrection++;
						for( int j=lowerRow; j<upperRow; j++ ) {
							if( j >= 0 && j < height) {
								int index = x + j*width;
								// Reads the left and right neighbours, so x is expected to lie
								// between 1 and width-2.
								if( columnMap[index-1] != -1 && columnMap[index+1] != -1 ) // only if neither horizontal neighbour is already marked
									columnMap[index] = -1;	// mark the cold column pixel for replacement
							}
						}
					}
				}				

				ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold column parts: " + numCorrection );

				// Each pass needs more marked parts to justify another. Pass 0 stops below 10,
				// then the limits are 100, 1000, 2500 and 5000; for example, 40 parts in pass 1
				// stop the loop once that pass is applied.
				boolean goOn = true;
				if( p == 0 ) {
					if( numCorrection < 10 )  goOn = false;
				} else {
					if( p == 1 ) {
						if( numCorrection < 100 )  goOn = false;
					} else {
						if( p == 2 ) {
							if( numCorrection < 1000 )  goOn = false;
						} else {
							if( p == 3 ) {
								if( numCorrection < 2500 )  goOn = false;
							} else {
								if( p == 4 ) {
									if( numCorrection < 5000 )  goOn = false;
								}
							}
						}
					}	
				}
				
				scores = null;					
				ranking = null;


				// correct Hot-Pixels
					
				// split the rows for the apply workers
				int applyStripHeight = height/processors+1;
				// Apply strips are clamped to rows 2..height-2. With height 1000 and 8 threads,
				// the first strip is 2..126 and the last is 882..998.
				int[][] applyStrips = new int[processors][2];
				for( int i=0; i<processors; i++ ) {
					applyStrips[i][0] = i*applyStripHeight				;
					applyStrips[i][1] = i*applyStripHeight+applyStripHeight	;
					if( applyStrips[i][0] < 2 ) applyStrips[i][0] = 2;
					if( applyStrips[i][1] > height-2 ) applyStrips[i][1] = height-2;
				}		
		
		
									
				// apply Hot Pixel Map
				ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: applying the cosmetic Cold Column Map..." );
				// Apply workers are given this and all of them must finish before sampleMap is written
				// back to the raster.
				HotColumnApplyWorker[] applyWorkers =  new HotColumnApplyWorker[processors];
				for( int i=0; i<processors; i++ ) {
					applyWorkers[i] = new HotColumnApplyWorker( this, applyStrips[i][0], applyStrips[i][1], columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells, patchStats );
					AstroPixelProcessor.workerPool.submit(applyWorkers[i]);
				}
				// Joined with the same interrupt and failure handling as the map workers.
				for( int i=0; i<processors; i++ ) {
					while (!applyWorkers[i].isDone()){
				 		try{ Thread.sleep(1);} catch(InterruptedException inte){
				 			if( applyWorkers != null) {
								for( int l=0; l<processors; l++ ) {
									if( applyWorkers[l] != null ) {
										if( !applyWorkers[l].isDone() ) applyWorkers[l].cancel(true);
										applyWorkers[l] = null;
									}
								}
								applyWorkers = null;
							}
				 		return null; }
					}
					try {
						applyWorkers[i].get();
						applyWorkers[i] = null;
					} catch (InterruptedException inte){
						this.cancel(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError( e, new String("HotColumnApplyWorker") );
						this.cancel(true);
					} catch (CancellationException ce) {
						this.cancel(true);
					}
					if( this.isCancelled() ) {
						if( applyWorkers != null) {
							for( int l=0; l<processors; l++ ) {
								if( applyWorkers[l] != null ) {
									if( !applyWorkers[l].isDone() ) applyWorkers[l].cancel(true);
									applyWorkers[l] = null;
								}
							}
							applyWorkers = null;
						}
						return null;
					}
				}
				applyWorkers = null;

				((BufferedImage)input[1]).getRaster().setSamples( 0, 0, width, height, 0, sampleMap );
				sampleMap = null;
				
				// The break comes after the write-back, so the corrections of the final pass are
				// kept.
				if( goOn == false ) break;
		
			}


		/*
		    MULTI CHANNEL: BAYER MODE DATA
		*/	
		} else {
			String cfaFlag = "no";
			if( input[22] != null) cfaFlag = (String)input[22];
			// A null flag counts as "no", and any value other than "no" or "yes" is treated as
			// "yes".
			if( !cfaFlag.equals("no") && !cfaFlag.equals("yes") ) cfaFlag = "yes";
			
			if( cfaFlag.equals("no") ) {
					ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Cold Column Correction:: Multi-Channel data -> Cosmetic Cold Column Correction: is Disabled !!!" + System.lineSeparator() + "2) CALIBRATE: Cosmetic Cold Column Correction:: already debayered data will not be corrected..." );
					setProgress( 100 );
					// Multi-band data not flagged as CFA is returned as given, with progress set
					// to 100.
					return input;
				
			} else {
				ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Cold Column Correction: Bayer CFA data" );
				
				BufferedImage bi = null;
				// Builds a CFA mosaic of the image on the CFA executor. Its samples, not the bands
				// of input[1], feed the estimator and the first scan.
				CfaImageCreator cfaCreator = new CfaImageCreator( (BufferedImage)input[1] );
				AppPreferences.cfaExecutor.submit(cfaCreator);
				while( !cfaCreator.isDone() ){
			 		try{ Thread.sleep(1); } catch(InterruptedException e){
			 		cfaCreator.cancel(true);
			 		cfaCreator = null;
			 		return null; }
					// Maps the creator's progress into the 72..73 range; for example, 50 gives
					// 72.5, which is reported as 72.
					float progress = (float)(72.0+(cfaCreator.getProgress()*0.01));
					setProgress((int)progress); 
				}
				try {
					bi = (BufferedImage)cfaCreator.get();
				} catch (InterruptedException e){		
			    	this.cancel(true);
				} catch (ExecutionException e) {
					ModuleErrorDialog.showModuleError( e, new String("CFAImageCreator") );
		    		this.cancel(true);
				} catch (CancellationException ce) {
					this.cancel(true);
				}
				cfaCreator = null;
				// Any failure fetching the mosaic cancels the task, so bi is read only when get()
				// succeeded.
				if( this.isCancelled() ) return null;
				
				sampleMap = new double[pixelCount];
				bi.getRaster().getSamples( 0, 0, width, height, 0, sampleMap );
				bi = null;
				
			
				// init hot/cold pixel maps
				/*
				    127 = regular pixels
				        -1 = Hot Pixels
				          0 = Cold pixels
				*/
				int columnStep = height/32;
				int rowCells = 0;
				int columnCells = 0;
				double[][] patchStats;
				
				columnMap = new byte[pixelCount];
				for( int i=0; i<pixelCount; i++ )	
					columnMap[i] = 127;
					
				// estimate location and scale
				boolean useGlobal = false;
				String normalization = AstroPixelProcessor.normalizationOptions[1];
				String estimateMode = AstroPixelProcessor.estimateModes[0];
				int patchSize = 32;
				Object[] result = PatchLayoutBuilder.createPatchLayout( width, height, patchSize, 0,  useGlobal );
				int[][] patches = (int[][])result[0];
				// Same estimator setup and join as in the monochrome branch, but run on the mosaic
				// samples.
				LocationAndScaleEstimateWorker estimator = new LocationAndScaleEstimateWorker( null, sampleMap, normalization, estimateMode, true, patchSize, width, height, false, 0, patches, useGlobal );
				estimator.setPatchLayout( result );
				result = null;					
				AppPreferences.executor.submit(estimator);
				while (!estimator.isDone()){
			 		try{ Thread.sleep(1);} catch(InterruptedException inte){}
					if( this.isCancelled() ) { estimator.cancel(true); estimator = null; return null; }
				}
				try {
		            estimator.get();
		        } catch (InterruptedException inte) {
		            cancel(true);
		        } catch (ExecutionException e) {
		        	ModuleErrorDialog.showModuleError( e, new String("LokationAndScaleEstimateWorker") );
		            cancel(true);
		        } catch (CancellationException ce) {
		            cancel(true);
		    	}
				if( this.isCancelled() ) { estimator = null; return null; }
				result = null;
				result = estimator.getResults();
				patches = (int[][])result[0];
				double[][] locations = (double[][])result[1];
				double[][] scales = (double[][])result[2];
				columnCells = (Integer)result[3];
				rowCells = (Integer)result[4];
				columnStep = (Integer)result[5];
				int rowStep = (Integer)result[6];
		 		int columnOffset = (Integer)result[7];
				int rowOffset = (Integer)result[8];
				
				// transform hot/cold pixelarea coordinates to old format & free estimator
				int ct = patches.length;
				patchStats = new double[4][ct]; // x,y,location,scale
				for( int i=0; i<ct; i++ ) {
					patchStats[0][i] = patches[i][0];
					patchStats[1][i] = patches[i][1];
					patchStats[2][i] = locations[0][i];
					patchStats[3][i] = scales[0][i];
				}
				result = null; patches = null; locations = null; scales = null;
				estimator.releaseResults();
				estimator = null;
	
	
				// get array boundaries
				int scanWidth = width-4;
				if( width%2 == 1 ) scanWidth = width-5;
				int scanHeight = height-4;
				if( height%2 == 1 ) scanHeight = height-5;
				
								
				// get the column statistic					
				int stripCount = 8;
				int stripHeight = height/stripCount;
				for( int p=0; p<5; p++ ) { // up to 5 times !!!

					// execute multiple worker threads					
					scores = new float[3][width*stripCount];
					// the band loop of the previous pass released sampleMap: scan a new CFA copy of the corrected bands
					if( sampleMap == null ) {
						sampleMap = new double[pixelCount];
						// Here the creator is called directly on this thread, not submitted to an
						// executor.
						new CfaImageCreator( (BufferedImage)input[1] ).createMosaic().getRaster().getSamples( 0, 0, width, height, 0, sampleMap );
					}
					ColdColumnMapWorker[] mapWorkers =  new ColdColumnMapWorker[stripCount];
					for( int i=0; i<stripCount; i++ ) {
						int startY = i*stripHeight; int endY = startY+stripHeight;
						// Map workers start at row 4 and stop at scanHeight, leaving a margin at both
						// ends.
						if( startY < 4 ) startY = 4;
						if( endY > scanHeight ) endY = scanHeight;
						// Cold workers also receive scanWidth, which sets the column limit of
						// their scan.
						mapWorkers[i] = new ColdColumnMapWorker( this, startY, endY, i, scanWidth, columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells, patchStats );
						AstroPixelProcessor.workerPool.submit(mapWorkers[i]);
					}
					for( int i=0; i<stripCount; i++ ) {
						while (!mapWorkers[i].isDone()){
					 		try{ Thread.sleep(1);} catch(InterruptedException inte){
					 			if( mapWorkers != null) {
									for( int l=0; l<stripCount; l++ ) {
										if( mapWorkers[l] != null ) {
											if( !mapWorkers[l].isDone() ) mapWorkers[l].cancel(true);
											mapWorkers[l] = null;
										}
									}
									mapWorkers = null;
								}
					 		return null; }
						}
						try {
							mapWorkers[i].get();
							mapWorkers[i] = null;
						} catch (InterruptedException inte){
							this.cancel(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError( e, new String("ColdColumnMapWorker") );
							this.cancel(true);
						} catch (CancellationException ce) {
							this.cancel(true);
						}
						if( this.isCancelled() ) {
							if( mapWorkers != null) {
								for( int l=0; l<stripCount; l++ ) {
									if( mapWorkers[l] != null ) {
										if( !mapWorkers[l].isDone() ) mapWorkers[l].cancel(true);
										mapWorkers[l] = null;
									}
								}
								mapWorkers = null;
							}
							return null;
						}
					}
					if( mapWorkers != null) {
						for( int i=0; i<stripCount; i++ ) {
							if( mapWorkers[i] != null ) {
								if( !mapWorkers[i].isDone() ) mapWorkers[i].cancel(true);
								mapWorkers[i] = null;
							}
						}
						mapWorkers = null;
					}
					
									
					float[][] ranking = null;
					float threshold = -1;	
	
					ranking = ArrayUtils.transpose(scores);
					Arrays.sort(ranking, new DescendingRowComparator(this));
					float location = ArrayStatistics.location( scores[0], true ); 
					float scale = ArrayStatistics.scale( scores[0], location );				
					threshold = location+(thresholdFactor*scale);
					ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: found cold column threshold..." );
									
					int numCorrection = 0;
	
					// Reset so that only entries above this pass's threshold are marked.
					for( int i=0; i<pixelCount; i++ ) columnMap[i] = 127; // init columnMap
					for( int i=0; i<width; i++ ) {
						if( ranking[i][0] > threshold ) {
							// mark three row blocks of this column, starting one block above the found one
							int lowerRow = ((Math.round(ranking[i][2])-1)*stripHeight); // row block index
							int upperRow = lowerRow + (3*stripHeight);
	 						int x = (int)Math.round(ranking[i][1]); // column x
							numCorrection++;
							for( int j=lowerRow; j<upperRow; j++ ) {
								if( j >= 0 && j < height) {
									int index = x + j*width;
									// Same marking as the monochrome branch, but 0 is both the
									// mark and the neighbour test.
									if( columnMap[index-1] != 0 && columnMap[index+1] != 0 ) // only if neither horizontal neighbour is already marked
										columnMap[index] = 0;	// mark as cold pixel
								}
							}
						}
					}				
	
					ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold column parts: " + numCorrection );
	
					boolean goOn = true;
					if( p == 0 ) {
						if( numCorrection < 10 )  goOn = false;
					} else {
						if( p == 1 ) {
							if( numCorrection < 100 )  goOn = false;
						} else {
							if( p == 2 ) {
								if( numCorrection < 1000 )  goOn = false;
							} else {
								if( p == 3 ) {
									if( numCorrection < 2500 )  goOn = false;
								} else {
									if( p == 4 ) {
										if( numCorrection < 5000 )  goOn = false;
									}
								}
							}
						}	
					}
					
					scores = null;					
					ranking = null;
		
	
					// apply cold Pixel Map
					ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: applying the cosmetic Cold Column Map..." );
					// Each band is read, corrected with the same columnMap and written back before
					// the next band starts.
					for( int l=0; l<bandCount; l++ ) {
						// Every band is corrected with the single columnMap found on the mosaic,
						// so a marked pixel is replaced in all bands.
						sampleMap = new double[pixelCount];
						((BufferedImage)input[1]).getRaster().getSamples( 0, 0, width, height, l, sampleMap );
						
						
						// split the rows for the apply workers
						int applyStripHeight = height/processors+1;
						// Same clamped row split as the monochrome apply strips.
						int[][] applyStrips = new int[processors][2];
						for( int i=0; i<processors; i++ ) {
							applyStrips[i][0] = i*applyStripHeight				;
							applyStrips[i][1] = i*applyStripHeight+applyStripHeight	;
							if( applyStrips[i][0] < 2 ) applyStrips[i][0] = 2;
							if( applyStrips[i][1] > height-2 ) applyStrips[i][1] = height-2;
						}	
	
						// do the worker execution for cold pixels						
						ColdColumnApplyWorker[] applyWorkers =  new ColdColumnApplyWorker[processors];
						for( int i=0; i<processors; i++ ) {
							applyWorkers[i] = new ColdColumnApplyWorker( this, applyStrips[i][0], applyStrips[i][1], columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells, patchStats );
							AstroPixelProcessor.workerPool.submit(applyWorkers[i]);
						}
						for( int i=0; i<processors; i++ ) {
							while (!applyWorkers[i].isDone()){
						 		try{ Thread.sleep(1);} catch(InterruptedException inte){
						 			if( applyWorkers != null) {
										for( int q=0; q<processors; q++ ) {
											if( applyWorkers[q] != null ) {
												if( !applyWorkers[q].isDone() ) applyWorkers[q].cancel(true);
												applyWorkers[q] = null;
											}
										}
										applyWorkers = null;
									}
						 		return null; }
							}
							try {
								applyWorkers[i].get();
								applyWorkers[i] = null;
							} catch (InterruptedException inte){
								this.cancel(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError( e, new String("ColdColumnApplyWorker") );
								this.cancel(true);
							} catch (CancellationException ce) {
								this.cancel(true);
							}
							if( this.isCancelled() ) {
								if( applyWorkers != null) {
									for( int q=0; q<processors; q++ ) {
										if( applyWorkers[q] != null ) {
											if( !applyWorkers[q].isDone() ) applyWorkers[q].cancel(true);
											applyWorkers[q] = null;
										}
									}
									applyWorkers = null;
								}
								return null;
							}
						}
	
						applyWorkers = null;					
	
						((BufferedImage)input[1]).getRaster().setSamples( 0, 0, width, height, l, sampleMap );
						// Leaving sampleMap null after the last band makes the next pass build a
						// fresh mosaic from the corrected raster.
						sampleMap = null;
					}
					
					// Breaks only after all bands are written, so the final pass is kept.
					if( goOn == false ) break;
			
				}

			}			
		}

		
		// Clean up
		scores = null;					
		// Reached only when the work finishes without cancellation. The buffers are dropped, and
		// input is returned with its raster now holding the corrections.
		sampleMap = null;
		columnMap = null;
		kernelMap = null;
		setProgress(100);
		return input;
	}
	
				
		
	
	
	
	
	// will be executed after doInBackground finished
	@Override
	public void done() {
	  // Runs on the event dispatch thread after the background work. get() rethrows a background
	  // failure so it can be shown, while interruption and cancellation end quietly.
	  try {
	    get();
	  } catch (InterruptedException e) {
	  } catch (ExecutionException e) {
		  ModuleErrorDialog.showModuleError( e, new String("CosmeticCorrectionColdColumnCorrector") );
	  } catch (CancellationException ce) {
		  return;
	  }
	} 
	
	
	
	
	@Override
	protected Object doInBackground() {	
		// Returns input on success, and null when the work is cancelled or interrupted.
		return correctColumns();
	}
	
	
	
}
