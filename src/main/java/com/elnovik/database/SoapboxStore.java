/*
 * Reactive interface for loading all SoapboxMetadata records and saving one record's status, voted
 * option or read token.
 */
package com.elnovik.database;

import com.elnovik.model.SoapboxMetadata;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

public interface SoapboxStore {

    Observable<List<SoapboxMetadata>> getMetadatas();

    Completable setStatus(long id, int status, int votedFor);

    Completable setVotedOption(SoapboxMetadata metadata);

    Completable setReadToken(SoapboxMetadata metadata);
}
