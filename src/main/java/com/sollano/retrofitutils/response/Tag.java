package com.sollano.retrofitutils.response;

import java.io.Serializable;

/**
 * One entry of a video's "tags" in the video API's answers (VideoResponse.tags); none of its
 * fields is read yet.
 */
public class Tag implements Serializable {
}
