// Stand-in for the host platform: only what the module calls.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
