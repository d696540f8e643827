package tw.com.renritia.sdk.scanner

/**
 * The request body for decoding
 *
 * @property code The list of codes
 * @property index The index of the code
 */
data class DecodeRequestBody(val code: IntArray, val index: Int) {

    /**
     * Format DecodeRequestBody data to JSON format
     */
    fun toJson(): String = "{\"code\": ${code.contentToString()}, \"index\": $index}"

    override fun toString(): String {
        return "DecodeRequestBody(code=${code.contentToString()}, index=$index)"
    }

    /**
     * Hashes the array contents rather than its identity, so equal bodies hash equally.
     */
    override fun hashCode(): Int {
        var result = code.contentHashCode()
        result = 31 * result + index.hashCode()
        return result
    }

    /**
     * Compares code element by element. The generated data-class equality would compare array
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DecodeRequestBody) return false

        if (!code.contentEquals(other.code)) return false
        if (index != other.index) return false

        return true
    }
}
