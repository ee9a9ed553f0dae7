package unnamed;

import java.util.concurrent.Executors;

public final class AppExecutors extends TraceSupport {

	// Number of worker threads of the fixed thread pool.
	private static final int NUMBER_OF_THREADS = 4;

	// Singleton instance (volatile ensures visibility across threads)
	public static volatile AppExecutors instance;

	// Thread-safe singleton accessor
	public static AppExecutors getInstance() {
		// Double-checked locking: volatile ensures other threads see only a fully built instance,
		// and the lock ensures only one is created.
		if (instance == null) {
			synchronized (AppExecutors.class) {
				if (instance == null) {
					AppExecutors executors = new AppExecutors();
					// Thread pool with a fixed number of threads
					Executors.newFixedThreadPool(NUMBER_OF_THREADS, new WorkerThreadFactory());
					instance = executors;
				}
			}
		}
		return instance;
	}
}
