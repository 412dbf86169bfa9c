package com.quabelix.formcenter.profiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * Classe java que determina acoes capturar, garantir integridade entre capturas.
 *
 */
public class MemoryUse {

	public static enum MemoryReaderType {
		/**
		 * Captura os dados de memoria de uma vm
		 */
		SERVER,
		/**
		 * Captura os dados de memoria de um processo.
		 */
		CLIENT;
	}

	private final List<Long> captures = new ArrayList<>();
	private final boolean saveHistory;
	private final MemoryReaderType typeReader;
	private final String processName;


	public MemoryUse(boolean saveHistory, MemoryReaderType type, String processName){
		this.saveHistory = saveHistory;
		this.typeReader = type;
		this.processName = processName;
	}

	/**
	 * Captura a memoria em bytes, conforme o tipo de leitura.
	 *
	 * @return a memoria capturada em bytes
	 */
	public long captureMemory(){
		long value=0;

		if ( typeReader == MemoryReaderType.SERVER ) {
            value = MemoryTestHelper.getVmMemory();
            } else {
                value = MemoryTestHelper.getProcessMemory(processName) * 1024;
            }

		if(saveHistory){
			captures.add(value);
		}

		return value;
	}

	/**
	 * Obtém a média de todas as amostras (captura em marcacao)
	 * @return a media de todas as capturas
	 */
	public long average(){
		long average=0;
		if(!captures.isEmpty()){
			for (Long mark : captures) {
				average+=mark;
			}
			average/=captures.size();
			return average;
		}else{
			return average;
		}
	}

	/**
	 * Retorna o maximo capturado ate o momento
	 * @return maximo uma uso de memoria.
	 */
	public long maxCapture(){
		long max=-1;
		if(!captures.isEmpty()){
			for (Long mark : captures) {
				if(max<mark){
					max = mark;
				}
			}
			return max;
		}else{
			return max;
		}
	}

	/**
	 * Retorna o minimo capturado ate o momento
	 * @return uma memoria mima
	 */
	public long minCapture(){
		long min=0;
		if(!captures.isEmpty()){
			for (Long mark : captures) {
				if(min>mark){
					min = mark;
				}

				if(min==0){
					min = mark; // controle para carencia de zeros
				}
			}
			return min;
		}else{
			return min;
		}
	}

	/**
	 * Realiza a diferenca da ultima ao penultimo intervalo.
	 * @return retorna o diferenca na ultima ate o penultimo.
	 */
	public long diferenceLastInterval (){
		long diference=0;
		int size = captures.size();

		if(size>=2){
			Long first = captures.get(size-2);
			Long last = captures.get(size-1);
			diference = (last - first);
		}
		return diference;
	}

	/**
	 * Diferenca entre primeiro ao ultimo marco
	 * @return a diferenca entre o ultimo ao primeiro marco
	 */
	public long diferenceFirstLastInterval (){
		long diference=0;
		int size = captures.size();

		if(size>=2){
			Long first = captures.get(0);
			Long last = captures.get(size-1);
			diference = (last - first);
		}
		return diference;
	}
	/**
	 * Somente as marcacoes.
	 * @return as marcacoes.
	 */
	public List<Long> getCaptures () {
		return  Collections.unmodifiableList(captures);
	}

	/**
	 * Limpa todas as marcacoes
	 */
	public void clearCaptures (){
		captures.clear();
	}

	/**
	 * Coloca uma captura de memoria no teste
	 * @param memory uma memoria
	 */
	public void putManualCapture(Long memory){
		captures.add(memory);
	}

    public static class ConvertBytesHelper
    {

        /**
         * Converte de bytes para kilobytes
         * @param valueBytes
         * @return
         */
        public static long convertToKB ( long valueBytes )
        {
            return valueBytes / 1024;
        }

        /**
         * Converte de bytes para megabytes
         * @param valueBytes
         * @return
         */
        public static long convertToMB ( long valueBytes )
        {
            return convertToKB( valueBytes ) / 1024;
        }

        /**
         * Converte de bytes para gigabytes
         * @param valueBytes
         * @return
         */
        public static long convertToGB ( long valueBytes )
        {
            return convertToMB( valueBytes ) / 1024;
        }

    }
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("averageOfAllSnapshot: "+ConvertBytesHelper.convertToKB(average())+" kb"+"\n");
		sb.append("diferenceLastInterval: "+ConvertBytesHelper.convertToKB(diferenceLastInterval())+" kb"+"\n");
		sb.append("diferenceFirstLastInterval: "+ConvertBytesHelper.convertToKB(diferenceFirstLastInterval())+" kb"+"\n");
		sb.append("máximo: "+ConvertBytesHelper.convertToKB(maxCapture())+" kb"+"\n");
		sb.append("minímo: "+ConvertBytesHelper.convertToKB(minCapture())+" kb"+"\n");
		sb.append("Marcações:"+"\n");
		for (long snapshot : getCaptures()) {
			sb.append(ConvertBytesHelper.convertToKB(snapshot)+" kb"+"\n");
		}
		
		return sb.toString();
	}
}
