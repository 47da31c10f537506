/**
 * Keeps a growable ring buffer of bytes with three positions: start marks the oldest byte still
 * held and carries sequence number m_dwStartSeq, read marks the next byte to hand out, and write
 * marks where new data goes. Write appends and grows the buffer when full, Read advances only the
 * read position, and Forward or ForwardToSequence release bytes from the start, so data already
 * read stays held until released and ResetRead can rewind to it. Operations lock the window
 * through synchronized, and TransferFrom moves readable bytes in from another window.
 */
public class CWSCircularWindow
{

    public CWSCircularWindow()
    {
        m_pBuffer = null;
        m_dwBufferSize = 0;
        m_dwWindowSize = 0;
    }

    public synchronized int Create(int windowSize, int startSeq)
    {
        if(m_pBuffer != null)
        {
            m_pBuffer = null;
        }
        m_dwWindowSize = windowSize;
        m_dwBufferSize = windowSize;
        // A zero window size still gets a 1024-byte buffer; m_dwWindowSize keeps the requested
        // value and does not follow later growth by Expand.
        if(m_dwBufferSize == 0)
        {
            m_dwBufferSize = 1024;
        }
        m_pBuffer = new byte[m_dwBufferSize];
        if(m_pBuffer == null)
        {
            return 2;
        } else
        {
            m_dwStartSeq = startSeq;
            m_dwWritePos = 0;
            m_dwReadPos = 0;
            m_dwStartPos = 0;
            return 0;
        }
    }

    /**
     * Keeps the buffer and its size and drops all content.
     */
    public synchronized void Reset(int startSeq)
    {
        m_dwStartSeq = startSeq;
        m_dwWritePos = 0;
        m_dwReadPos = 0;
        m_dwStartPos = 0;
    }

    public synchronized int GetAvailableWriteSize()
    {
        log.trace("CircularWindow:::: GetWritesize(),m_dwBufferSize=" + m_dwBufferSize + "m_dwStartPos=" + m_dwStartPos + "m_dwWritePos=" + m_dwWritePos, 1);
        // One slot stays empty so that start equal to write means empty, not full. Example: size
        // 1024, start 1000, write 10 gives distance 34 and 989 bytes free.
        return (m_dwBufferSize - CalcDistance(m_dwStartPos, m_dwWritePos)) - 1;
    }

    public synchronized int GetAvailableReadSize()
    {
        return CalcDistance(m_dwReadPos, m_dwWritePos);
    }

    public synchronized int GetAvailableForwardSize()
    {
        return CalcDistance(m_dwStartPos, m_dwWritePos);
    }

    public synchronized int Write(byte buffer[], int offset, int length)
    {
        int available = GetAvailableWriteSize();
        if(length > available)
        {
            log.trace("WRITEING Expending dwBufLen=" + length + " dwTemp=" + available + " m_dwBufferSize=" + m_dwBufferSize, 1);
            // Asks for room for the extra bytes plus the spare slot. Example: empty 1024-byte
            // buffer and 1500 bytes: 1023 available, Expand(1502) grows to max(1228, 1502) = 1502,
            // leaving 1501 free.
            if(!Expand((length - available + m_dwBufferSize) + 1))
            {
                length = available;
            }
        }
        if(length == 0)
        {
            return length;
        }
        // Wrap example: size 1024, write at 1000, 50 bytes: 24 go to the end and 26 to the front,
        // leaving write at 26; an exact fit to the end wraps write to 0.
        if(length + m_dwWritePos <= m_dwBufferSize)
        {
            log.trace("CircularWindow:: dwBufLen=" + Integer.toString(length), 1);

            System.arraycopy(buffer, offset, m_pBuffer, m_dwWritePos, length);
            m_dwWritePos += length;
            if(m_dwWritePos >= m_dwBufferSize)
            {
                m_dwWritePos -= m_dwBufferSize;
            }

        } else
        {
            int tailLength = m_dwBufferSize - m_dwWritePos;

            System.arraycopy(buffer, offset, m_pBuffer, m_dwWritePos, tailLength);

            m_dwWritePos = length - tailLength;

            System.arraycopy(buffer, offset + tailLength, m_pBuffer, 0, m_dwWritePos);

        }
        return length;
    }

    public synchronized int Read(byte buffer[], int offset, int length)
    {
        int available = GetAvailableReadSize();
        if(length > available)
        {
            length = available;
        }
        if(length == 0)
        {
            return length;
        }
        // A null buffer discards the bytes while still advancing the read position; TransferFrom
        // relies on this.
        if(length + m_dwReadPos <= m_dwBufferSize)
        {
            if(buffer != null)
            {

                System.arraycopy(m_pBuffer, m_dwReadPos, buffer, offset, length);

            }
            m_dwReadPos += length;
            if(m_dwReadPos >= m_dwBufferSize)
            {
                m_dwReadPos -= m_dwBufferSize;
            }
        } else
        {
            int tailLength = m_dwBufferSize - m_dwReadPos;
            if(buffer != null)
            {

                System.arraycopy(m_pBuffer, m_dwReadPos, buffer, offset, tailLength);

            }
            m_dwReadPos = length - tailLength;
            if(buffer != null)
            {

                System.arraycopy(m_pBuffer, 0, buffer, offset + tailLength, m_dwReadPos);

            }
        }
        return length;
    }

    /**
     * Clamped to the bytes between start and write, whether read or not; the sequence advances by
     * the same count.
     */
    public synchronized int Forward(int length)
    {
        int available = GetAvailableForwardSize();
        if(length > available)
        {
            length = available;
        }
        m_dwStartPos += length;
        if(m_dwStartPos >= m_dwBufferSize)
        {
            m_dwStartPos -= m_dwBufferSize;
        }
        m_dwStartSeq += length;
        return length;
    }

    public synchronized int ForwardToSequence(int seq)
    {
        // Returns 0 and leaves the state unchanged when the target is beyond what has been
        // written, or before the start.
        int length = seq - m_dwStartSeq;
        // Int subtraction still gives the right distance when sequence numbers wrap past
        // Integer.MAX_VALUE. Example: start sequence 5000 with 300 bytes held, seq 5120 releases
        // 120 bytes.
        if(length < 0 || length > GetAvailableForwardSize())
        {
            return 0;
        }
        m_dwStartPos += length;
        if(m_dwStartPos >= m_dwBufferSize)
        {
            m_dwStartPos -= m_dwBufferSize;
        }
        m_dwStartSeq = seq;
        log.trace("Window::: ForwardSequence() dwSeq=" + seq + " dwBufLen=" + length, 1);

        return length;
    }

    public synchronized int TransferFrom(CWSCircularWindow source, int length)
    {
        int available = source.GetAvailableReadSize();
        if(length > available)
        {
            length = available;
        }
        int requested = length;
        // Copies straight from the source array in one piece, or two when its readable bytes wrap;
        // then only the count Write accepted is discarded from source, so bytes that did not fit
        // stay readable there.
        if(source.m_dwReadPos + length <= source.m_dwBufferSize)
        {
            length = Write(source.m_pBuffer, source.m_dwReadPos, length);
        } else
        {
            int tailLength = source.m_dwBufferSize - source.m_dwReadPos;
            length = Write(source.m_pBuffer, source.m_dwReadPos, tailLength);
            length += Write(source.m_pBuffer, 0, requested - tailLength);
        }
        requested = length;
        source.Read(null, 0, requested);
        return length;
    }

    public synchronized int GetWindowSize()
    {
        return m_dwWindowSize;
    }

    public synchronized int GetStartSeq()
    {
        return m_dwStartSeq;
    }

    public synchronized int GetWriteSeq()
    {
        // Start sequence plus bytes held; GetReadSeq likewise counts from start to read.
        return m_dwStartSeq + CalcDistance(m_dwStartPos, m_dwWritePos);
    }

    public synchronized int GetReadSeq()
    {
        return m_dwStartSeq + CalcDistance(m_dwStartPos, m_dwReadPos);
    }

    public synchronized void ResetRead()
    {
        m_dwReadPos = m_dwStartPos;
    }

    public void DumpTrace()
    {
    }

    protected synchronized int CalcDistance(int from, int to)
    {
        // Forward distance around the ring: from 1000 to 10 in a 1024-byte buffer is 34.
        if(to >= from)
        {
            return to - from;
        } else
        {
            return m_dwBufferSize - (from - to);
        }
    }

    protected synchronized boolean Expand(int size)
    {
        log.trace("EXPENDING buffer size!!!!!!!! dwSize=" + size, 0);
        if(size <= m_dwBufferSize)
        {
            return true;
        }
        // Grows by at least a fifth: 1024 becomes 1228 unless more is asked for.
        int newSize = m_dwBufferSize + m_dwBufferSize / 5;
        if(newSize < size)
        {
            newSize = size;
        }
        byte newBuffer[] = new byte[newSize];
        if(newBuffer == null)
        {
            log.trace("EXPENDING out of memeory", 0);
            return false;
        }
        // Only the held bytes from start to write are copied, to the front of the new array; bytes
        // before start are already released.
        if(m_dwStartPos != m_dwWritePos)
        {
            if(m_dwStartPos < m_dwWritePos)
            {

                System.arraycopy(m_pBuffer, m_dwStartPos, newBuffer, 0, m_dwWritePos - m_dwStartPos + 1);

            } else
            {

                System.arraycopy(m_pBuffer, m_dwStartPos, newBuffer, 0, m_dwBufferSize - m_dwStartPos);

                if(m_dwWritePos != 0)
                {

                    System.arraycopy(m_pBuffer, 0, newBuffer, m_dwBufferSize - m_dwStartPos, m_dwWritePos);

                }
            }
        }
        // Read and write are rebased relative to start using the old size, so this must run before
        // m_dwBufferSize is updated. Example: old size 1024, start 1000, read 1010, write 10
        // become 10 and 34 with start 0.
        if(m_dwReadPos >= m_dwStartPos)
        {
            m_dwReadPos -= m_dwStartPos;
        } else
        {
            m_dwReadPos = m_dwBufferSize - (m_dwStartPos - m_dwReadPos);
        }
        if(m_dwWritePos >= m_dwStartPos)
        {
            m_dwWritePos -= m_dwStartPos;
        } else
        {
            m_dwWritePos = m_dwBufferSize - (m_dwStartPos - m_dwWritePos);
        }
        m_dwStartPos = 0;
        m_dwBufferSize = newSize;
        m_pBuffer = null;
        m_pBuffer = newBuffer;
        return true;
    }

    public byte m_pBuffer[] = null;
    public int m_dwBufferSize = 0;
    public int m_dwWindowSize = 0;
    public int m_dwStartSeq;
    public int m_dwStartPos;
    public int m_dwWritePos;
    public int m_dwReadPos;
}
