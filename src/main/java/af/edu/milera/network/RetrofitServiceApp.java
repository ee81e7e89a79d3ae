package af.edu.milera.network;

import java.util.List;

import v.c0;

import y.d;
import y.z.j_2;
import y.z.m_2;
import y.z.o_2;
import y.z.v_2;

/**
 * uploadImages is overloaded for a list of parts or a single part; the file methods use separate
 * names for each form.
 */
public interface RetrofitServiceApp {

    @j_2
    @m_2
    d<String> uploadImages(@v_2 String url, @o_2 List<c0.b> files);

    @j_2
    @m_2
    d<String> uploadImages(@v_2 String url, @o_2 c0.b file);

    @j_2
    @m_2
    d<String> uploadFiles(@v_2 String url, @o_2 List<c0.b> files);

    @j_2
    @m_2
    d<String> uploadFile(@v_2 String url, @o_2 c0.b file);

}
