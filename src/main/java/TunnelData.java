/**
 * Holds one constant array, data, which is always null.
 */
interface TunnelData {
	double[] data = null;
}
