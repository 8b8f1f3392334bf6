package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Corrects column defects in the image held in input[1], writing into it in place. It returns the
 * same input array, or null when cancelled.
 */
public class CosmeticColdColumnCorrector extends SwingWorker {
	
	float[][] cc_corr;
	private Object[] input;
	private float fCoepck;
	byte[] hc_map;
	double[] aop;
	double[] ih;
	private double gq;
	int arx;
	double bb;
	int db;
	int ab;
	private double fx;
	int io;
	private int js;
	private int cg;
	
	
	
	/**
	 * inputObject[1] must hold a BufferedImage. inputObject[22] is read only for multi-band data.
	 * sigma scales the spread that is added to the location to form the column threshold.
	 */
	public CosmeticColdColumnCorrector( Object[] inputObject, float sigma ) {
		input = inputObject;
	    fCoepck = sigma;
	}

	
	
	
	
	/**
	 * Reads gq, so gq must be set before this is called. Each call replaces ih with a new array.
	 */
	private void fa( double gajosd ) {
		// triangular kernel of radius gajosd, sampled in steps of 1/bb
		bb = 1000.0;
		// With gq = 12 and bb = 1000 this gives 24001 samples, spanning x from -12 to +12.
		double[] ihg = new double[(int)Math.ceil((2.0*gq*bb)+1.0)];
		for( int i=0; i<ihg.length; i++ ) {
			double x = -gq+(i/bb);
			if( Math.abs(x) < gajosd ) 
				ihg[i] = (gajosd-Math.abs(x));
			else
				ihg[i] = 0;
		}
		ih = ihg;
	}
	
	
	
	
	
	
	protected Object[] correctColumns() {

		// set some variables & constants		
		arx = ((BufferedImage)input[1]).getRaster().getWidth();
		io = ((BufferedImage)input[1]).getRaster().getHeight();
		cg = ((BufferedImage)input[1]).getRaster().getNumBands();
		js = arx*io;
		// Example: fx = 12 gives db = ceil(24) = 24, raised to the odd 25, so gq = ab = 12.
		fx = 12.0;	// kernel radius
		db = (int)Math.ceil(2.0*fx);
		// An odd width keeps a centre sample with equal halves on each side.
		if( ((int)db&1) == 0 )
			db++;
		gq = (int)(db-1)/2;
		ab = (db-1)/2;
		
		fa(fx);
		
		
		int gt = AstroPixelProcessor.threadCount;
		int ji = io/gt+1;
		int[][] dy = new int[gt][2];
		for( int i=0; i<gt; i++ ) {
			dy[i][0] = i*ji		 ;
			dy[i][1] = i*ji+ji	 ;
			if( dy[i][1] > io ) dy[i][1] = io;
		}
		
		
			
		
		
		/*
		    MONOCHROME DATA
		*/
		if( cg == 1 ) {
			ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Cold Column Correction: monochrome data" );
		
			// init hot/cold pixel maps
			/*
			    127 = regular pixels
			        -1 = Hot Pixels
			          0 = Cold pixels
			*/
			hc_map = new byte[js];
			// Every pixel starts as regular (127) before any marking.
			for( int i=0; i<js; i++ )	
				hc_map[i] = 127;
			
			// init other variables for the estimator
			int adrp = io/32;
			int laex = 0;
			int kzer = 0;
			double[][] sjc;
			
			// get pixeldata
			aop = new double[js];
			((BufferedImage)input[1]).getRaster().getSamples( 0, 0, arx, io, 0, aop );
	
			// create hot pixel map
			ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Cold Column Correction: creating cosmetic Hot Pixel Map..." );
			boolean imagejs = false;
			String ModuleName = AstroPixelProcessor.normalizationOptions[1];
			String title = AstroPixelProcessor.estimateModes[0];
			int do_minmax_search = 32;
			Object[] inobj = PatchLayoutBuilder.createPatchLayout( arx, io, do_minmax_search, 0,  imagejs );
			int[][] dfn = (int[][])inobj[0];
			LocationAndScaleEstimateWorker gjk = new LocationAndScaleEstimateWorker( null, aop, ModuleName, title, true, do_minmax_search, arx, io, false, 0, dfn, imagejs );
			gjk.setPatchLayout( inobj );
			inobj = null;					
			// Polls in 1 ms sleeps. An interrupt here is swallowed, so cancellation is seen only
			// through isCancelled, which also cancels the estimator.
			AppPreferences.executor.submit(gjk);
			while (!gjk.isDone()){
		 		try{ Thread.sleep(1);} catch(InterruptedException inte){}
				if( this.isCancelled() ) { gjk.cancel(true); gjk = null; return null; }
			}
			// get() rethrows the estimator's failure. Every failure path cancels this worker, and
			// the check below then returns null.
			try {
	            gjk.get();
	        } catch (InterruptedException inte) {
	            cancel(true);
	        } catch (ExecutionException e) {
	        	ModuleErrorDialog.showModuleError( e, new String("LokationAndScaleEstimateWorker") );
	            cancel(true);
	        } catch (CancellationException ce) {
	            cancel(true);
	    	}
			if( this.isCancelled() ) { gjk = null; return null; }
			inobj = null;
			inobj = gjk.getResults();
			dfn = (int[][])inobj[0];
			double[][] dfn1 = (double[][])inobj[1];
			double[][] dfn2 = (double[][])inobj[2];
			// Slots 3 to 8 are unboxed in this fixed order and passed unchanged to every map and
			// apply worker.
			kzer = (Integer)inobj[3];
			laex = (Integer)inobj[4];
			adrp = (Integer)inobj[5];
			int dsf = (Integer)inobj[6];
	 		int adsf = (Integer)inobj[7];
			int asf = (Integer)inobj[8];
			
			// transform hot/cold pixelarea coordinates to old format & free estimator
			int ct = dfn.length;
			sjc = new double[4][ct]; // x,y,location,scale
			for( int i=0; i<ct; i++ ) {
				sjc[0][i] = dfn[i][0];
				sjc[1][i] = dfn[i][1];
				// Only row 0 of the location and scale arrays is copied.
				sjc[2][i] = dfn1[0][i];
				sjc[3][i] = dfn2[0][i];
			}
			inobj = null; dfn = null; dfn1 = null; dfn2 = null;
			gjk.releaseResults();
			gjk = null;
			
						
			// get the column statistic					
			String kgh = "";
			int pets = 8;
			int pias = io/pets;
			// Each pass rereads the raster, so it measures the result written back by the previous
			// pass.
			for( int p=0; p<5; p++ ) { // up to 5 times !!!

				// execute multiple worker threads					
			    cc_corr = new float[3][arx*pets];
				aop = new double[js];
				((BufferedImage)input[1]).getRaster().getSamples( 0, 0, arx, io, 0, aop );
				HotColumnMapWorker[] hwfa =  new HotColumnMapWorker[pets]; // for Hot Pixel Maps
				int aps = pias;
				for( int i=0; i<pets; i++ ) {
					int j = i*aps;		int g = j+aps;
					// The row range is clamped to [2, io-2), so map workers keep a two-row margin.
					if( j < 2 ) j = 2;
					if( g > io-2 ) g = io-2;
					hwfa[i] = new HotColumnMapWorker( this, j, g, i, adrp, dsf, adsf, asf, kzer, laex, sjc );
					AstroPixelProcessor.workerPool.submit(hwfa[i]);
				}
				// Waits for the workers in submission order. An interrupt while waiting cancels
				// all of them and returns null.
				for( int i=0; i<pets; i++ ) {
					while (!hwfa[i].isDone()){
				 		try{ Thread.sleep(1);} catch(InterruptedException inte){
				 			if( hwfa != null) {
								for( int l=0; l<pets; l++ ) {
									if( hwfa[l] != null ) {
										if( !hwfa[l].isDone() ) hwfa[l].cancel(true);
										hwfa[l] = null;
									}
								}
								hwfa = null;
							}
				 		return null; }
					}
					try {
						hwfa[i].get();
						hwfa[i] = null;
					} catch (InterruptedException inte){
						this.cancel(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError( e, new String("HotColumnMapWorker") );
						this.cancel(true);
					} catch (CancellationException ce) {
						this.cancel(true);
					}
					if( this.isCancelled() ) {
						if( hwfa != null) {
							for( int l=0; l<pets; l++ ) {
								if( hwfa[l] != null ) {
									if( !hwfa[l].isDone() ) hwfa[l].cancel(true);
									hwfa[l] = null;
								}
							}
							hwfa = null;
						}
						return null;
					}
				}
				if( hwfa != null) {
					for( int i=0; i<pets; i++ ) {
						if( hwfa[i] != null ) {
							if( !hwfa[i].isDone() ) hwfa[i].cancel(true);
							hwfa[i] = null;
						}
					}
					hwfa = null;
				}
				
								
				float[][] hfkr1 = null;
				float dtm10 = -1;	

				// After transposing, each row is one entry of [statistic, column x, row block].
				// Sorting puts the largest statistic first.
				hfkr1 = ArrayUtils.transpose(cc_corr);
				Arrays.sort(hfkr1, new DescendingRowComparator(this) );
				// The threshold uses all arx*pets entries, not just the ones examined below.
				float loc67 = ArrayStatistics.location( cc_corr[0], true ); 
				float sca67 = ArrayStatistics.scale( cc_corr[0], loc67 );				
				dtm10 = loc67+(fCoepck*sca67);
				ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Cold Column Correction: found cold column threshold..." );
								
				int numCorrection = 0;

				for( int i=0; i<js; i++ ) hc_map[i] = 127; // init hc_map
				// Only the first arx entries of the sorted list are examined.
				for( int i=0; i<arx; i++ ) {
					if( hfkr1[i][0] > dtm10 ) {
						// mark three row blocks of this column, starting one block above the found one
						int lowerRow = ((Math.round(hfkr1[i][2])-1)*pias); // row block index
						int upperRow = lowerRow + (3*pias);
 						int x = (int)Math.round(hfkr1[i][1]); // column x
						numCorrection++;
						for( int j=lowerRow; j<upperRow; j++ ) {
							if( j >= 0 && j < io) {
								int index = x + j*arx;
								// Reads the left and right neighbours, so x is expected to lie
								// between 1 and arx-2.
								if( hc_map[index-1] != -1 && hc_map[index+1] != -1 ) // only if neither horizontal neighbour is already marked
									hc_map[index] = -1;	// mark the cold column pixel for replacement
							}
						}
					}
				}				

				ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold column parts: " + numCorrection );

				// Another pass runs only if this one corrected at least 10, 100, 1000, 2500 or
				// 5000 parts for passes 0 to 4. A pass below its limit is still applied before the
				// loop stops.
				boolean fid = true;
				if( p == 0 ) {
					if( numCorrection < 10 )  fid = false;
				} else {
					if( p == 1 ) {
						if( numCorrection < 100 )  fid = false;
					} else {
						if( p == 2 ) {
							if( numCorrection < 1000 )  fid = false;
						} else {
							if( p == 3 ) {
								if( numCorrection < 2500 )  fid = false;
							} else {
								if( p == 4 ) {
									if( numCorrection < 5000 )  fid = false;
								}
							}
						}
					}	
				}
				
				cc_corr = null;					
				hfkr1 = null;


				// correct Hot-Pixels
					
				// split the rows for the apply workers
				int gsdsfguz = io/gt+1;
				int[][] gsdsfg = new int[gt][2];
				for( int i=0; i<gt; i++ ) {
					gsdsfg[i][0] = i*gsdsfguz				;
					gsdsfg[i][1] = i*gsdsfguz+gsdsfguz	;
					if( gsdsfg[i][0] < 2 ) gsdsfg[i][0] = 2;
					if( gsdsfg[i][1] > io-2 ) gsdsfg[i][1] = io-2;
				}		
		
		
									
				// apply Hot Pixel Map
				ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: applying the cosmetic Cold Column Map..." );
				// Apply workers are given this and all of them must finish before aop is written
				// back to the raster.
				HotColumnApplyWorker[] pas =  new HotColumnApplyWorker[gt];
				for( int i=0; i<gt; i++ ) {
					pas[i] = new HotColumnApplyWorker( this, gsdsfg[i][0], gsdsfg[i][1], adrp, dsf, adsf, asf, kzer, laex, sjc );
					AstroPixelProcessor.workerPool.submit(pas[i]);
				}
				for( int i=0; i<gt; i++ ) {
					while (!pas[i].isDone()){
				 		try{ Thread.sleep(1);} catch(InterruptedException inte){
				 			if( pas != null) {
								for( int l=0; l<gt; l++ ) {
									if( pas[l] != null ) {
										if( !pas[l].isDone() ) pas[l].cancel(true);
										pas[l] = null;
									}
								}
								pas = null;
							}
				 		return null; }
					}
					try {
						pas[i].get();
						pas[i] = null;
					} catch (InterruptedException inte){
						this.cancel(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError( e, new String("HotColumnApplyWorker") );
						this.cancel(true);
					} catch (CancellationException ce) {
						this.cancel(true);
					}
					if( this.isCancelled() ) {
						if( pas != null) {
							for( int l=0; l<gt; l++ ) {
								if( pas[l] != null ) {
									if( !pas[l].isDone() ) pas[l].cancel(true);
									pas[l] = null;
								}
							}
							pas = null;
						}
						return null;
					}
				}
				pas = null;

				((BufferedImage)input[1]).getRaster().setSamples( 0, 0, arx, io, 0, aop );
				aop = null;
				
				// The break comes after the write-back, so the final pass's correction is kept.
				if( fid == false ) break;
		
			}


		/*
		    MULTI CHANNEL: BAYER MODE DATA
		*/	
		} else {
			String pjh = "no";
			// A missing value means "no". Any value other than "no" or "yes" is treated as "yes".
			if( input[22] != null) pjh = (String)input[22];
			if( !pjh.equals("no") && !pjh.equals("yes") ) pjh = "yes";
			
			if( pjh.equals("no") ) {
					ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Cold Column Correction:: Multi-Channel data -> Cosmetic Cold Column Correction: is Disabled !!!" + System.lineSeparator() + "2) CALIBRATE: Cosmetic Cold Column Correction:: already debayered data will not be corrected..." );
					setProgress( 100 );
					// Multi-band data is returned unchanged when this correction is disabled.
					return input;
				
			} else {
				ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Cold Column Correction: Bayer CFA data" );
				
				BufferedImage bi = null;
				CfaImageCreator cfaCreator = new CfaImageCreator( (BufferedImage)input[1] );
				AppPreferences.cfaExecutor.submit(cfaCreator);
				while( !cfaCreator.isDone() ){
			 		try{ Thread.sleep(1); } catch(InterruptedException e){
			 		cfaCreator.cancel(true);
			 		cfaCreator = null;
			 		return null; }
					// Maps the CFA creator's 0..100 progress onto 72..73, e.g. 50 gives 72.5,
					// reported as 72.
					float cvb = (float)(72.0+(cfaCreator.getProgress()*0.01));
					setProgress((int)cvb); 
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
				if( this.isCancelled() ) return null;
				
				aop = new double[js];
				// Statistics come from band 0 of the CFA image. Corrections below are applied to
				// every band of input[1].
				bi.getRaster().getSamples( 0, 0, arx, io, 0, aop );
				bi = null;
				
			
				// init hot/cold pixel maps
				/*
				    127 = regular pixels
				        -1 = Hot Pixels
				          0 = Cold pixels
				*/
				int adrp = io/32;
				int laex = 0;
				int kzer = 0;
				double[][] sjc;
				
				hc_map = new byte[js];
				for( int i=0; i<js; i++ )	
					hc_map[i] = 127;
					
				// estimate location and scale
				boolean imagejs = false;
				String ModuleName = AstroPixelProcessor.normalizationOptions[1];
				String title = AstroPixelProcessor.estimateModes[0];
				int do_minmax_search = 32;
				Object[] inobj = PatchLayoutBuilder.createPatchLayout( arx, io, do_minmax_search, 0,  imagejs );
				int[][] dfn = (int[][])inobj[0];
				LocationAndScaleEstimateWorker gjk = new LocationAndScaleEstimateWorker( null, aop, ModuleName, title, true, do_minmax_search, arx, io, false, 0, dfn, imagejs );
				gjk.setPatchLayout( inobj );
				inobj = null;					
				AppPreferences.executor.submit(gjk);
				while (!gjk.isDone()){
			 		try{ Thread.sleep(1);} catch(InterruptedException inte){}
					if( this.isCancelled() ) { gjk.cancel(true); gjk = null; return null; }
				}
				try {
		            gjk.get();
		        } catch (InterruptedException inte) {
		            cancel(true);
		        } catch (ExecutionException e) {
		        	ModuleErrorDialog.showModuleError( e, new String("LokationAndScaleEstimateWorker") );
		            cancel(true);
		        } catch (CancellationException ce) {
		            cancel(true);
		    	}
				if( this.isCancelled() ) { gjk = null; return null; }
				inobj = null;
				inobj = gjk.getResults();
				dfn = (int[][])inobj[0];
				double[][] dfn1 = (double[][])inobj[1];
				double[][] dfn2 = (double[][])inobj[2];
				kzer = (Integer)inobj[3];
				laex = (Integer)inobj[4];
				adrp = (Integer)inobj[5];
				int dsf = (Integer)inobj[6];
		 		int adsf = (Integer)inobj[7];
				int asf = (Integer)inobj[8];
				
				// transform hot/cold pixelarea coordinates to old format & free estimator
				int ct = dfn.length;
				sjc = new double[4][ct]; // x,y,location,scale
				for( int i=0; i<ct; i++ ) {
					sjc[0][i] = dfn[i][0];
					sjc[1][i] = dfn[i][1];
					sjc[2][i] = dfn1[0][i];
					sjc[3][i] = dfn2[0][i];
				}
				inobj = null; dfn = null; dfn1 = null; dfn2 = null;
				gjk.releaseResults();
				gjk = null;
	
	
				// get array boundaries
				int cnax = arx-4;
				if( arx%2 == 1 ) cnax = arx-5;
				int co = io-4;
				if( io%2 == 1 ) co = io-5;
				
								
				// get the column statistic					
				String kgh = "";
				int pets = 8;
				int pias = io/pets;
				for( int p=0; p<5; p++ ) { // up to 5 times !!!

					// execute multiple worker threads					
					cc_corr = new float[3][arx*pets];
					// the band loop of the previous pass released aop: scan a new CFA copy of the corrected bands
					if( aop == null ) {
						aop = new double[js];
						new CfaImageCreator( (BufferedImage)input[1] ).createMosaic().getRaster().getSamples( 0, 0, arx, io, 0, aop );
					}
					ColdColumnMapWorker[] hwfa =  new ColdColumnMapWorker[pets];
					int aps = pias;
					for( int i=0; i<pets; i++ ) {
						int j = i*aps; int g = j+aps;
						// Map workers start at row 4 and stop at co, leaving a margin at both
						// ends.
						if( j < 4 ) j = 4;
						if( g > co ) g = co;
						hwfa[i] = new ColdColumnMapWorker( this, j, g, i, cnax, adrp, dsf, adsf, asf, kzer, laex, sjc );
						AstroPixelProcessor.workerPool.submit(hwfa[i]);
					}
					for( int i=0; i<pets; i++ ) {
						while (!hwfa[i].isDone()){
					 		try{ Thread.sleep(1);} catch(InterruptedException inte){
					 			if( hwfa != null) {
									for( int l=0; l<pets; l++ ) {
										if( hwfa[l] != null ) {
											if( !hwfa[l].isDone() ) hwfa[l].cancel(true);
											hwfa[l] = null;
										}
									}
									hwfa = null;
								}
					 		return null; }
						}
						try {
							hwfa[i].get();
							hwfa[i] = null;
						} catch (InterruptedException inte){
							this.cancel(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError( e, new String("ColdColumnMapWorker") );
							this.cancel(true);
						} catch (CancellationException ce) {
							this.cancel(true);
						}
						if( this.isCancelled() ) {
							if( hwfa != null) {
								for( int l=0; l<pets; l++ ) {
									if( hwfa[l] != null ) {
										if( !hwfa[l].isDone() ) hwfa[l].cancel(true);
										hwfa[l] = null;
									}
								}
								hwfa = null;
							}
							return null;
						}
					}
					if( hwfa != null) {
						for( int i=0; i<pets; i++ ) {
							if( hwfa[i] != null ) {
								if( !hwfa[i].isDone() ) hwfa[i].cancel(true);
								hwfa[i] = null;
							}
						}
						hwfa = null;
					}
					
									
					float[][] hfkr1 = null;
					float dtm10 = -1;	
	
					hfkr1 = ArrayUtils.transpose(cc_corr);
					// Same largest-first order as the monochrome path.
					Arrays.sort(hfkr1, new DescendingRowComparator(this));
					float loc67 = ArrayStatistics.location( cc_corr[0], true ); 
					float sca67 = ArrayStatistics.scale( cc_corr[0], loc67 );				
					dtm10 = loc67+(fCoepck*sca67);
					ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: found cold column threshold..." );
									
					int numCorrection = 0;
	
					for( int i=0; i<js; i++ ) hc_map[i] = 127; // init hc_map
					for( int i=0; i<arx; i++ ) {
						if( hfkr1[i][0] > dtm10 ) {
							// mark three row blocks of this column, starting one block above the found one
							int lowerRow = ((Math.round(hfkr1[i][2])-1)*pias); // row block index
							int upperRow = lowerRow + (3*pias);
	 						int x = (int)Math.round(hfkr1[i][1]); // column x
							numCorrection++;
							for( int j=lowerRow; j<upperRow; j++ ) {
								if( j >= 0 && j < io) {
									int index = x + j*arx;
									// Same neighbour rule as the monochrome path, with 0 (cold) in
									// place of -1.
									if( hc_map[index-1] != 0 && hc_map[index+1] != 0 ) // only if neither horizontal neighbour is already marked
										hc_map[index] = 0;	// mark as cold pixel
								}
							}
						}
					}				
	
					ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold column parts: " + numCorrection );
	
					boolean fid = true;
					if( p == 0 ) {
						if( numCorrection < 10 )  fid = false;
					} else {
						if( p == 1 ) {
							if( numCorrection < 100 )  fid = false;
						} else {
							if( p == 2 ) {
								if( numCorrection < 1000 )  fid = false;
							} else {
								if( p == 3 ) {
									if( numCorrection < 2500 )  fid = false;
								} else {
									if( p == 4 ) {
										if( numCorrection < 5000 )  fid = false;
									}
								}
							}
						}	
					}
					
					cc_corr = null;					
					hfkr1 = null;
		
	
					// apply cold Pixel Map
					ConsolePanel.writeLine( "2) CALIBRATE: Cosmetic Correction: applying the cosmetic Cold Column Map..." );
					// Each band is read, corrected with the same hc_map and written back before
					// the next band starts.
					for( int l=0; l<cg; l++ ) {
						aop = new double[js];
						((BufferedImage)input[1]).getRaster().getSamples( 0, 0, arx, io, l, aop );
						
						
						// split the rows for the apply workers
						int gsdsfguz = io/gt+1;
						int[][] gsdsfg = new int[gt][2];
						for( int i=0; i<gt; i++ ) {
							gsdsfg[i][0] = i*gsdsfguz				;
							gsdsfg[i][1] = i*gsdsfguz+gsdsfguz	;
							if( gsdsfg[i][0] < 2 ) gsdsfg[i][0] = 2;
							if( gsdsfg[i][1] > io-2 ) gsdsfg[i][1] = io-2;
						}	
	
						// do the worker execution for cold pixels						
						ColdColumnApplyWorker[] pas =  new ColdColumnApplyWorker[gt];
						for( int i=0; i<gt; i++ ) {
							pas[i] = new ColdColumnApplyWorker( this, gsdsfg[i][0], gsdsfg[i][1], adrp, dsf, adsf, asf, kzer, laex, sjc );
							AstroPixelProcessor.workerPool.submit(pas[i]);
						}
						for( int i=0; i<gt; i++ ) {
							while (!pas[i].isDone()){
						 		try{ Thread.sleep(1);} catch(InterruptedException inte){
						 			if( pas != null) {
										for( int q=0; q<gt; q++ ) {
											if( pas[q] != null ) {
												if( !pas[q].isDone() ) pas[q].cancel(true);
												pas[q] = null;
											}
										}
										pas = null;
									}
						 		return null; }
							}
							try {
								pas[i].get();
								pas[i] = null;
							} catch (InterruptedException inte){
								this.cancel(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError( e, new String("ColdColumnApplyWorker") );
								this.cancel(true);
							} catch (CancellationException ce) {
								this.cancel(true);
							}
							if( this.isCancelled() ) {
								if( pas != null) {
									for( int q=0; q<gt; q++ ) {
										if( pas[q] != null ) {
											if( !pas[q].isDone() ) pas[q].cancel(true);
											pas[q] = null;
										}
									}
									pas = null;
								}
								return null;
							}
						}
	
						pas = null;					
	
						((BufferedImage)input[1]).getRaster().setSamples( 0, 0, arx, io, l, aop );
						aop = null;
					}
					
					if( fid == false ) break;
			
				}

			}			
		}

		
		// Clean up
		cc_corr = null;					
		aop = null;
		hc_map = null;
		ih = null;
		setProgress(100);
		return input;
	}
	
				
		
	
	
	
	
	// will be executed after doInBackground finished
	@Override
	public void done() {
	  // Surfaces the background result. An execution failure is shown to the user; cancellation
	  // and interruption end quietly.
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
		// Runs on the worker thread. A null result means the run was cancelled.
		return correctColumns();
	}
	
	
	
}
