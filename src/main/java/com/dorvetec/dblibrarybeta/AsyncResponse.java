/*
 * Marker interface that adds nothing to RESTResponse's two callbacks.
 */
package com.dorvetec.dblibrarybeta;

public interface AsyncResponse extends RESTResponse{}
