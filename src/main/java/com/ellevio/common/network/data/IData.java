package com.ellevio.common.network.data;

/**
 * Marks what a parser hands back as the result of a request.
 */
public interface IData {
}
