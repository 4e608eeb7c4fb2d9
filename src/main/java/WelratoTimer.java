/**
 * Smooths the clock by averaging the last 27 readings. At a steady tick rate the average is the
 * middle sample, 13 ticks behind now.
 */
public class WelratoTimer
{
	//Sum the system's time over this many iterations
	private final static int SAMPLE_COUNT = 27;
	
	//The buffer of previous times
	private long[] samples;
	
	//The sum of samples / sample_count
	private long averageTime;
	
	//Estimate of time passed since last tick
	private long estimate;	
	
	//Simply initialize the buffer
	public WelratoTimer(int estimate)
	{
		samples = new long[SAMPLE_COUNT];
		//initialize
		this.estimate = estimate;
		reset(estimate);
	}
	
	//Reinitialize using the previous estimate
	public void reset()
	{
		reset(estimate);
	}
	
	//Reinitialize using a custom estimate
	public void reset(long estimate)
	{
		this.estimate = estimate;
		long tlong = System.currentTimeMillis();				
		// With estimate 30, the oldest sample is now-780 and the newest is now. tick() then shifts
		// in a fresh reading.
		for(int i=0;i<SAMPLE_COUNT;i++)
		{
			//fill with earlier times, one estimate apart
			samples[SAMPLE_COUNT-1-i] = tlong;
			tlong -= estimate;
		}
		tick();
	}
	
	//Return the average time
	public long time()
	{
		return averageTime;
	}
	
	//Update the times
	public void tick()
	{
		//put samples in the buffer
		for(int i=0;i<SAMPLE_COUNT-1;i++)
			samples[i]=samples[i+1];
		samples[SAMPLE_COUNT-1]=System.currentTimeMillis();
		
		//fetch an average
		long tlong = 0;
		for(int i=0;i<SAMPLE_COUNT;i++)
			tlong+=samples[i];
		
		// A sum of 27 millisecond timestamps fits easily in a long.
		averageTime = tlong / SAMPLE_COUNT;
	}
}
