package thirdparty;

public final class PolarDecomposition {
}
