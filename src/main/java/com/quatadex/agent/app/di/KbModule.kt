package com.quatadex.agent.app.di

import com.quatadex.agent.chat.DirectoryIndexProvider
import com.quatadex.agent.core.storage.AtomicFileWriter
import com.quatadex.agent.data.search.CjkTokenizer
import com.quatadex.agent.data.search.FtsQueryBuilder
import com.quatadex.agent.kb.DirectoryIndexBuilder
import com.quatadex.agent.kb.KbFacade
import com.quatadex.agent.kb.KbIndexStore
import com.quatadex.agent.kb.KbIndexer
import com.quatadex.agent.kb.KbRepository
import com.quatadex.agent.kb.KbTokenizer
import com.quatadex.agent.kb.RoomKbIndexStore
import com.quatadex.agent.kb.Workspace

import org.koin.core.module.Module
import org.koin.dsl.module

/** Knowledge-base wiring: workspace, FTS index store, indexer, repository.
 * [KbRepository] is also bound as [KbFacade]; [KbIndexStore] is backed by Room. */
val kbModule: Module = module {
  single { AtomicFileWriter() }

  // Tokenizer pair for FTS indexing and querying: text is segmented by the CJK tokenizer
  // when indexed, and queries are turned into FTS MATCH expressions.
  single<KbTokenizer> {
    // Wraps the static CjkTokenizer and FtsQueryBuilder helpers behind KbTokenizer, so consumers
    // depend only on the interface.
    object : KbTokenizer {
      override fun tokenizeForIndex(text: String): String = CjkTokenizer.tokenize(text)

      override fun buildMatchQuery(rawQuery: String): String? =
        FtsQueryBuilder.buildMatchQuery(rawQuery)
    }
  }

  single { Workspace(get(), get(), get()) }
  single<KbIndexStore> { RoomKbIndexStore(get(), get()) }
  single { KbIndexer(get(), get(), get(), get(), get()) }
  // Each get() is resolved by its parameter's type; a type with no binding in a loaded module
  // fails when this single is first requested.
  single {
    KbRepository(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
    )
  }
  // Resolves the existing KbRepository single instead of building a second one, so both types
  // share one instance and its state.
  single<KbFacade> { get<KbRepository>() }
  // DirectoryIndexProvider built over the indexed FTS store.
  single<DirectoryIndexProvider> { DirectoryIndexBuilder(get(), get()) }
}
